/*
 * Shared helpers for the mobile trip bill forms. One checks whether the current user can still
 * operate on the attendance file on the bill. The other shows a one-button confirmation box when
 * they cannot, and reports back to the calling plugin through the CONFIRM_TYPE_ATT_RIGHT callback
 * id.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * <p> 
 * 出差单查看、编辑、新增 公用方法类
 * </p>
 */
public class BusiTripMobCommon {

	private static final Log LOG = LogFactory.getLog(BusiTripMobCommon.class);

	/**
	 * 检查当前单据中的考勤档案是否还有权限进行操作
	 * 
	 * @param formView
	 * @param dataModel
	 * @return
	 */
	public static boolean handleCheckAttFileRight(IFormView formView, IDataModel dataModel) {
		DynamicObject attFile = (DynamicObject) dataModel.getValue("attfile");
		// 未选择考勤档案时视为有权限
		if (attFile == null) {
			// An empty attfile counts as allowed, so a bill with no employee selected never
			// triggers the rights box.
			return true;
		}

		// 获取单据应用标识
		String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(formView);
		if (WTCStringUtils.isEmpty(appId)) {
			// When the form yields no app id, the check falls back to the wtam app.
			appId = "wtam";
		}

		// 判断当前考勤档案是否有权限操作
		return BillCommonService.getInstance().haveAttFileRight(attFile.getLong("boid"), appId,
				formView.getEntityId(), "attfilebasef7");
	}


	/**
	 * 打开变更权限提示框(考勤档案无权限)
	 * 
	 * @param billPlugIn
	 */
	public static void showAttFileRightChangeBox(AbstractMobBillPlugIn billPlugIn) {
		String title = ResManager.loadKDString("权限变更", "BusiTripMobCommon_0", "wtc-wtam-formplugin", new Object[0]);
		String msg = ResManager.loadKDString("你没有当前{0}人在此单据上的操作权限。", "BusiTripMobCommon_1",
				"wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName());
		// The custom value is empty; the callback id is what the plugin's confirm handler uses to
		// recognise this box.
		openConfirmBox(billPlugIn, title, msg, "CONFIRM_TYPE_ATT_RIGHT", "");
	}

	/**
	 * 打开提示框
	 * 
	 * @param billPlugIn
	 * @param title
	 * @param detail
	 * @param callBackId
	 * @param openConfirmCustomVal
	 */
	private static void openConfirmBox(AbstractMobBillPlugIn billPlugIn, String title, String detail, String callBackId,
			String openConfirmCustomVal) {
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackId, billPlugIn);
		Map<Integer, String> btnNameMaps = new HashMap<>(16);
		// Every possible result gets the same confirm text, so whichever button the OK option
		// shows reads the same.
		for (MessageBoxResult messageBoxResult : MessageBoxResult.values()) {
			btnNameMaps.put(messageBoxResult.getValue(),
					ResManager.loadKDString("确定", "BusiTripMobCommon_4", "wtc-wtam-formplugin", new Object[0]));
		}

		billPlugIn.getView().showConfirm(title, detail, MessageBoxOptions.OK, ConfirmTypes.Save, confirmCallBackListener,
				btnNameMaps, openConfirmCustomVal);
	}

}
