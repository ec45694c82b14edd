/*
 * Localised texts of the business-trip bill pages: the base captions of the four bill forms, the
 * tips about the number of trip rows, the morning/afternoon suffixes of half-day display
 * strings, and the attendance-file messages of an import. Every method returns the text through ResManager, so each call gives the text of the
 * current language.
 */
package kd.wtc.wtam.business.busitrip;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出差申请单多语言文本
 */
public final class BusiTripBillKDStringHelper {

    private static final String PROJECT = "wtc-wtam-business";

    private BusiTripBillKDStringHelper() {
    }

    /**
     * 为他人申请出差单标题
     */
    public static String forOther() {
        return ResManager.loadKDString("为他人申请出差", "BusiTripBillKDStringHelper_0", PROJECT);
    }

    /**
     * 为他人申请出差变更单标题
     */
    public static String forOtherChange() {
        return ResManager.loadKDString("为他人申请出差变更", "BusiTripBillKDStringHelper_1", PROJECT);
    }

    /**
     * 本人出差申请单标题
     */
    public static String self() {
        return ResManager.loadKDString("出差申请", "BusiTripBillKDStringHelper_2", PROJECT);
    }

    /**
     * 本人出差变更单标题
     */
    public static String selfChange() {
        return ResManager.loadKDString("出差变更申请", "BusiTripBillKDStringHelper_3", PROJECT);
    }

    /**
     * 至少保留一条出差信息
     */
    public static String entryMust() {
        return ResManager.loadKDString("至少保留一条出差信息，单据不允许全部删除。", "BusiTripBillKDStringHelper_4", PROJECT);
    }

    /**
     * 出差信息最多100条
     */
    public static String maxEntry() {
        return ResManager.loadKDString("单张出差单的出差信息不能超过{0}条。", "BusiTripBillKDStringHelper_5", PROJECT, 100);
    }

    /**
     * 上半天
     */
    public static String dayUp() {
        return ResManager.loadKDString("上半天", "BusiTripBillKDStringHelper_6", PROJECT);
    }

    /**
     * 下半天
     */
    public static String dayDown() {
        return ResManager.loadKDString("下半天", "BusiTripBillKDStringHelper_7", PROJECT);
    }

    /**
     * 考勤档案不能为空
     */
    public static String attFileNotEmpty() {
        return ResManager.loadKDString("考勤档案不能为空。", "BusiTripBillKDStringHelper_8", PROJECT);
    }

    /**
     * 考勤档案不存在
     */
    public static String emptyAttFile() {
        return ResManager.loadKDString("未找到有效的考勤档案。", "BusiTripBillKDStringHelper_9", PROJECT);
    }

    /**
     * 移动端组织选择标题
     */
    public static String mainOrgName() {
        return ResManager.loadKDString("申请组织", "BusiTripBillKDStringHelper_10", PROJECT);
    }

    /**
     * 出差时间重叠提示
     */
    public static String checkTime() {
        return ResManager.loadKDString("出差时间与其他出差信息重叠，请修改。", "BusiTripBillKDStringHelper_11", PROJECT);
    }
}
