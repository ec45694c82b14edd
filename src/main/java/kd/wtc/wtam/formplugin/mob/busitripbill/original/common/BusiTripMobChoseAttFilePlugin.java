/*
 * Replaces the attendance file lookup on the mobile trip application with a floating person
 * picker, then writes the chosen person back through MobBusiTripBusiness. registerListener adds
 * the F7 listener. beforeF7Select opens wtbs_selectperson with a backAttfileInfo close callback,
 * and closedCallBack hands the returned map to setAttFileInfo. afterBindData also clears the
 * attendance file when the opener asks for it, and locks parts of the page when the form was
 * opened from a workflow.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripConstants;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripMConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;

/**
 * 出差申请单选择员工插件
 */
public final class BusiTripMobChoseAttFilePlugin extends AbstractMobBillPlugIn implements BusiTripMConstants,BusiTripConstants, BeforeF7SelectListener{


	private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

	/**
	 * 选择考勤档案F7时打开员工选择界面
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldName = beforeF7SelectEvent.getProperty().getName();
		// Only the attendance file field opens the picker; other F7 fields keep their normal
		// lookup.
		if ("attfilebasef7".equals(fieldName)) {
			openSelectPerson();
			beforeF7SelectEvent.setCancel(true);
		}
	}

	/**
	 * 添加F7控件的监听
	 * @param eventObject
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		// 获取考勤档案F7控件
		BasedataEdit fieldEdit = this.getView().getControl("attfilebasef7");
		// 添加F7控件的监听
		if (fieldEdit != null) {
			fieldEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Boolean needCleanAttFile = (Boolean) this.getView().getFormShowParameter().getCustomParam("needCleanAttFile");
		// needCleanAttFile is set by BusiTripMobDetailCommon.jumpToEdit; a missing or false value
		// keeps the bound attendance file.
		if (needCleanAttFile != null && needCleanAttFile) {
			this.getModel().setValue("attfile", null);
		}
		// When the form comes from a workflow, the flexpanelap5 panel is disabled and vectorap is
		// hidden.
		if(BillCommonService.getInstance().sourceWF(this.getView())){
			this.getView().setEnable(Boolean.FALSE,new String[]{"flexpanelap5"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"vectorap"});
		}
	}

	/**
	 * 打开当前登录人可选员工界面
	 */
	private void openSelectPerson() {
		String applyType = (String) this.getView().getModel().getValue("applytyperadio");
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setFormId("wtbs_selectperson");
		showParameter.setCustomParam("applytype", applyType);
		// For any apply type other than "0", the picker also receives the bill's org id, and only
		// when an org is set.
		if(!"0".equals(applyType)){
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if(null != org){
				showParameter.setCustomParam("orgId", org.getLong("id"));
			}
		}
		// This action id must match the one checked in closedCallBack, or the picked person is
		// ignored.
		showParameter.setCloseCallBack(new CloseCallBack(this, "backAttfileInfo"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 选择员工后回写考勤档案相关信息
	 * @param event
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if ("backAttfileInfo".equals(actionId)) {
			// The last argument is true for every entity except wtam_busitripbill.
			mobBusiTripBusiness.setAttFileInfo(this.getView(), (Map) event.getReturnData(),!HRStringUtils.equals("wtam_busitripbill",this.getView().getEntityId()));
		}
	}
}
