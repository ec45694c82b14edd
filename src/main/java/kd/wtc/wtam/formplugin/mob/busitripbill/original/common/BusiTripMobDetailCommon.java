/*
 * Shared logic for the mobile trip bill detail page. It decides which header, button and approval
 * panels show for the bill's state, and opens either the change page or the edit page.
 * handleDetailButton first hides every panel and then reveals them step by step, so later steps
 * win. openChange passes the original bill data to the change form, and jumpToEdit releases the
 * edit mutex before switching to edit.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitripmobile.MobBusiEntityRelationHelper;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 出差申请单查看页面的公共类
 */
public class BusiTripMobDetailCommon {


	private static final Log LOG = LogFactory.getLog(BusiTripMobDetailCommon.class);

	public void handleDetailButton(IDataModel model, IFormView formView) {
		DynamicObject busiTripBill = model.getDataEntity(true);
		String billStatus = busiTripBill.getString("billstatus");
		// Every panel starts hidden, so each call sets visibility from scratch.
		formView.setVisible(Boolean.FALSE, new String[] { "headerflex", "approvalflex",
				"buttonflex", "changebuttonflex", "leftflex",
				"rightflex", "unsubmitbuttonflex" });

		// 设置头部信息
		formView.setVisible(Boolean.TRUE, new String[]{"leftflex"});
		// 设置右侧信息
		formView.setVisible(Boolean.TRUE, new String[]{"rightflex"});

		boolean editable = MobileCommonServiceHelper.getInstance().isEditable(model);
        // Editable bills get the header and buttons. Otherwise the header shows with a change
        // button for status C or an unsubmit button for D or B; for example, an uneditable bill in
        // status D shows headerflex and unsubmitbuttonflex only.
        if (editable) {
			// 设置按钮组可见
			formView.setVisible(Boolean.TRUE, new String[] { "headerflex", "buttonflex" });
		} else {
			// 设置头部信息可见
			formView.setVisible(Boolean.TRUE, new String[]{"headerflex"});
			if("C".equals(billStatus)) {
				formView.setVisible(Boolean.TRUE, new String[]{"changebuttonflex"});
			} else if("D".equals(billStatus) || "B".equals(billStatus)) {
				formView.setVisible(Boolean.TRUE, new String[]{"unsubmitbuttonflex"});
			}
		}

		BillCommonService.getInstance().setMobWfsVisible(formView,"approvalflex");

		// 单据状态为 A、G 时显示头部及按钮组
		if(StringUtils.equalsAny(billStatus, "A", "G"))
		{
			// Status A or G always shows the header and buttons, even when isEditable returned
			// false.
			formView.setVisible(Boolean.TRUE, new String[]{"headerflex", "buttonflex"});
		}
	}

	public void openChange(IDataModel model, IFormView formView){
		// 获取单据原始信息
		Map<String,Object> returnMap = getReturnMap(model.getDataEntity());
		Map<String,Object> customParams = new HashMap<>(2);
		// The change form receives the original data map under the bill entity key, plus the
		// bill's id as pkId.
		customParams.put("wtam_busitripbill",returnMap);
		customParams.put("pkId",model.getDataEntity().getLong("id"));
		BillCommonService billCommonService = new BillCommonService();
		BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(model.getDataEntity(true));
		// Self-service applications open wtam_buchangeselfmob; any other apply type opens
		// wtam_busichangedetail.
		String targetFormId = billApplyTypeEnum == BillApplyTypeEnum.SELF ? "wtam_buchangeselfmob":"wtam_busichangedetail";
		BillContainerService.getInstance().openChangePage(formView,targetFormId,customParams);
	}

	/**
	 * 获取单据参数
	 * @param dynamicObject 单据数据
	 * @return
	 */
	private Map<String, Object> getReturnMap(DynamicObject dynamicObject) {
		BusiTripBillService billService = new BusiTripBillService();
		return billService.genOriginDataMap(dynamicObject);
	}

	/**
	 * 根据当前实体进行跳转到对应的编辑界面
	 *
	 * @param needCleanAttFile 是否需要清除考勤档案相关信息
	 * @param formView
	 * @param dataModel
	 */
	public static void jumpToEdit(boolean needCleanAttFile, IFormView formView, IDataModel dataModel) {
		// The show parameter must be a MobileBillShowParameter; its pk id names the bill whose
		// mutex is released, and only when the current user holds it.
		MobileBillShowParameter formShowParameter = (MobileBillShowParameter) formView.getFormShowParameter();
		MobBusiTripBusiness.getInstance().releaseMutexIfIsCurrentUser((Long) formShowParameter.getPkId(),
				formView.getEntityId());

		// 默认进入出差单编辑界面
		String targetFormId = MobBusiEntityRelationHelper.getOriginalEntityEdit(formView.getEntityId());
		// 设置是否异常提交流程为否
		Map<String, Object> customParams = new HashMap<>(2);
		customParams.put("isAbnormal", Boolean.FALSE);
		// needCleanAttFile is added only when true; BusiTripMobChoseAttFilePlugin reads it in
		// afterBindData to clear attfile.
		if (needCleanAttFile) {
			customParams.put("needCleanAttFile", Boolean.TRUE);
		}
		BillContainerService.getInstance().openEditPage(formView, targetFormId, dataModel.getDataEntity().getLong("id"),
				customParams);
	}

}
