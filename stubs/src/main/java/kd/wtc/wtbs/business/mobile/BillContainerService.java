// Stand-in for the vendor's mobile bill container: opens the edit, detail, change and success pages of a bill.
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class BillContainerService {
    /** The page that tells the user a bill was submitted. */
    public static final String SUCCESS_PAGE = "wtbs_mobsuccess";
    private static final BillContainerService INSTANCE = new BillContainerService();

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    /** A new change bill, filled from the params. */
    public void openChangePage(IFormView view, String formId, Map<String, Object> params) {
        view.showForm(bill(formId, null, OperationStatus.ADDNEW, params));
    }

    public void openEditPage(IFormView view, String formId, long pkId, Map<String, Object> params) {
        view.showForm(bill(formId, pkId, OperationStatus.EDIT, params));
    }

    public void openDetailPage(IFormView view, String formId, long pkId, Map<String, Object> params) {
        view.showForm(bill(formId, pkId, OperationStatus.VIEW, params));
    }

    /** The success page, captioned with the applied bill's name, linking to its detail page. */
    public void openSuccessPage(IFormView view, String applyName, String formId, long pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SUCCESS_PAGE);
        parameter.setCaption(applyName);
        parameter.setCustomParam("detailFormId", formId);
        parameter.setCustomParam("pkId", pkId);
        view.showForm(parameter);
    }

    /** Back to the page this one came from: this page closes. */
    public void returnSource(IFormView view) {
        view.close();
    }

    private static MobileBillShowParameter bill(String formId, Long pkId, OperationStatus status, Map<String, Object> params) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
