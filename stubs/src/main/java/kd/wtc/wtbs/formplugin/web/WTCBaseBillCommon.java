// Stand-in for the vendor's bill-page helpers: stops saving a bill whose attendance file is missing.
package kd.wtc.wtbs.formplugin.web;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;

public final class WTCBaseBillCommon {

    /** Operations that store the bill and so need its attendance file. */
    private static final List<String> FILE_OPERATIONS = Arrays.asList("save", "submit", "submiteffect", "audit");

    private WTCBaseBillCommon() {
    }

    /**
     * For save, submit, submiteffect and audit on a bill with an "attfile" field: when no file is
     * chosen or it does not exist, cancels the operation, shows a tip and returns false. True
     * otherwise.
     */
    public static boolean verifyAttFileExist(BeforeDoOperationEventArgs args, IFormView view) {
        Object source = args.getSource();
        String operateKey = source instanceof AbstractOperate ? ((AbstractOperate) source).getOperateKey() : null;
        if (!FILE_OPERATIONS.contains(operateKey)) {
            return true;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        if (bill == null || !bill.containsProperty("attfile")) {
            return true;
        }
        long boid = bill.getLong("attfile");
        String tip = null;
        if (boid == 0L) {
            tip = ResManager.loadKDString("请先选择考勤档案。", "WTCBaseBillCommon_0", "wtc-wtbs-formplugin");
        } else if (AttFileQueryService.loadCurrent(boid) == null) {
            tip = ResManager.loadKDString("考勤档案不存在，请重新选择。", "WTCBaseBillCommon_1", "wtc-wtbs-formplugin");
        }
        if (tip == null) {
            return true;
        }
        args.setCancel(true);
        view.showTipNotification(tip);
        return false;
    }
}
