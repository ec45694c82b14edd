/*
 * Shows the statistics of an attendance confirmation message push. The "tips" label is set to the
 * content_summary of the wf_msg_message row whose id is the "detail" custom parameter; if there is
 * no parameter or no row, the label keeps its designed text.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 员工考勤确认消息推送详情统计信息插件
 */
public final class AttConfirmPushDetailPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object msgId = customParams.get("detail");
		if (msgId == null) {
			return;
		}
		HRBaseServiceHelper msgServiceHelper = new HRBaseServiceHelper("wf_msg_message");
		// Only the content_summary field is loaded, filtered by id equal to the passed value.
		DynamicObject msgDetail = msgServiceHelper.queryOriginalOne("content_summary", new QFilter("id", "=", msgId));
		if (msgDetail != null) {
			Label label = (Label) this.getControl("tips");
			label.setText(msgDetail.getString("content_summary"));
		}
	}
}
