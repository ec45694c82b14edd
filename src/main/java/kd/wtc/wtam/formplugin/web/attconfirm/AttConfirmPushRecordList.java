/*
 * Handles the push-record list: a click on the "number" column opens the push detail form modally
 * for that record's message instead of the default link behaviour.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

/**
 * 考勤确认结果推送记录列表插件
 *
 */
public final class AttConfirmPushRecordList extends HRDataBaseList {

    /**
     * 超链接点击事件，点击查看推送结果详情
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // The default hyperlink handling is cancelled so that only the detail form opens.
            args.setCancel(true);
            Object pkId = getFocusRowPkId();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconpushrecord");
            // Only msgid of the focused row is loaded; if the record can no longer be found,
            // nothing opens.
            DynamicObject dy = helper.queryOne("msgid", pkId);
            if (dy != null) {
                // 显示推送详情页面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("wtam_attconpushdetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The detail form receives the message id under the "detail" key.
                showParameter.setCustomParam("detail", WTCDynamicObjectUtils.getBaseDataId(dy, "msgid"));
                getView().showForm(showParameter);
            }
        }
    }
}
