// Stand-in for the vendor's mobile picker pages: the multi-period date picker and the type lists.
package kd.wtc.wtbs.business.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class ComComponentsHelper {
    public static final String DATE_PAGE = "wtbs_multiselectdate";
    public static final String TYPE_PAGE = "wtbs_typeselect";
    public static final String NO_HELP_TYPE_PAGE = "wtbs_nohelptypeselect";
    private static final ComComponentsHelper INSTANCE = new ComComponentsHelper();

    public static ComComponentsHelper getInstance() {
        return INSTANCE;
    }

    /** The date picker; its params name the row's options, defaults and rule. */
    public void openMultiSelectDate(IFormView view, String event, Map<String, Object> params, CloseCallBack callBack) {
        MobileFormShowParameter parameter = floating(DATE_PAGE, event, callBack);
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }

    /** A list of types to pick one from (each a map of its id, name...). */
    public void openTypePage(IFormView view, String caption, String event, List<Map<String, String>> data, CloseCallBack callBack) {
        view.showForm(list(TYPE_PAGE, caption, event, data, callBack));
    }

    /** The same list, without the help text of each type. */
    public void openNoHelpTypePage(IFormView view, String caption, String event, List<Map<String, String>> data, CloseCallBack callBack) {
        view.showForm(list(NO_HELP_TYPE_PAGE, caption, event, data, callBack));
    }

    private static MobileFormShowParameter list(String formId, String caption, String event, List<Map<String, String>> data,
            CloseCallBack callBack) {
        MobileFormShowParameter parameter = floating(formId, event, callBack);
        parameter.setCaption(caption);
        parameter.setCustomParam("data", data);
        return parameter;
    }

    private static MobileFormShowParameter floating(String formId, String event, CloseCallBack callBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("event", event);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
