/*
 * Localised texts of the batch business-trip pages. Every method returns the text through
 * ResManager, so each call gives the text of the current language.
 */
package kd.wtc.wtam.common.constants.batch;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量出差多语言文本
 */
public final class BatchBusiKDStringHelper {

    private static final String PROJECT = "wtc-wtam-common";

    private BatchBusiKDStringHelper() {
    }

    /**
     * 父页面不存在
     */
    public static String parentPageViewErr() {
        return ResManager.loadKDString("未找到批量出差单页面，请重新打开。", "BatchBusiKDStringHelper_0", PROJECT);
    }

    /**
     * 请先选择管理行政组织
     */
    public static String chooseAdminOrg() {
        return ResManager.loadKDString("请先选择管理行政组织。", "BatchBusiKDStringHelper_1", PROJECT);
    }
}
