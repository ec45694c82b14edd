// Stand-in for the vendor's texts of attendance confirmation.
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

public final class AttConfirmKDString {
    private static final String PROJECT = "wtc-wtp-common";

    private AttConfirmKDString() {
    }

    public static String toBeConfirmed() {
        return ResManager.loadKDString("待确认", "AttConfirmKDString_0", PROJECT);
    }

    public static String getLastRecordInvalidAndConfirmFrontTips() {
        return ResManager.loadKDString("上一次确认的结果已失效，请重新确认。", "AttConfirmKDString_1", PROJECT);
    }

    public static String getRollBackConfirmTips() {
        return ResManager.loadKDString("撤销后员工将无法确认，是否继续？", "AttConfirmKDString_2", PROJECT);
    }

    public static String getProxyConfirmTips() {
        return ResManager.loadKDString("将代员工确认所选考勤确认单，是否继续？", "AttConfirmKDString_3", PROJECT);
    }

    public static String getSuccessTips() {
        return ResManager.loadKDString("操作成功。", "AttConfirmKDString_4", PROJECT);
    }

    public static String attConfirmFileSelectLimit(int limit) {
        return ResManager.loadKDString("最多可选择{0}个考勤档案。", "AttConfirmKDString_5", PROJECT, limit);
    }

    public static String attConfirmDateSelectLimit(int limit) {
        return ResManager.loadKDString("日期范围最多{0}天。", "AttConfirmKDString_6", PROJECT, limit);
    }

    public static String attConfirmPeriodSelectLimit(int limit) {
        return ResManager.loadKDString("最多可选择{0}个考勤期间。", "AttConfirmKDString_7", PROJECT, limit);
    }
}
