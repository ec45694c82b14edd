/*
 * Shared steps of the mobile trip bill edit pages. setTripTotal lays the bill's total trip time
 * out into the header container triptotaltimeflex. changeAttFileAndCleanInfo runs after the
 * attendance file changed: without a file the person's data (and, when the org follows the file,
 * the org) is cleared; with one, the org is taken from it when it follows the file. Either way the
 * trips, whose durations depend on the person's rules, start again from one blank card. Running it
 * twice in a row gives the same bill.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;

/**
 * 移动端出差申请单编辑界面公共类
 */
public final class BusiTripMobEditCommon {

    private BusiTripMobEditCommon() {
    }

    /**
     * 设置出差总时长
     */
    public static void setTripTotal(DynamicObject mainEntity, IFormView view) {
        BusiTripBillUtil.tripTotalTimeLineFeed(mainEntity, view, "triptotaltimeflex", "apply");
    }

    /**
     * 考勤档案变更后清除相关信息
     *
     * @param orgFollowAttFile true when the bill's org is the attendance file's org (self bills);
     *                         false when the user picked the org first (bills for others)
     */
    public static void changeAttFileAndCleanInfo(IFormView view, IDataModel model, boolean orgFollowAttFile) {
        DynamicObject attFile = model.getDataEntity().getDynamicObject("attfile");
        if (attFile == null) {
            MobBusiTripBusiness.getInstance().cleanAttFileInfo(model, orgFollowAttFile);
        } else if (orgFollowAttFile) {
            model.setValue("org", attFile.get("org"));
        }
        // 行程按新人员的规则重新填写
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", 1);
        MobBusiTripBusiness.getInstance().showEntryCardHeader(view);
        setTripTotal(model.getDataEntity(true), view);
    }
}
