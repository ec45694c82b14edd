/*
 * Which mobile page shows a bill entity: the detail (view) page and the edit page of the original
 * trip bills. The page of the bills applied for others when edited on mobile is
 * wtam_busitripbillmob.
 */
package kd.wtc.wtam.business.busitripmobile;

/**
 * 移动端单据实体与页面的对应关系
 */
public final class MobBusiEntityRelationHelper {

    private MobBusiEntityRelationHelper() {
    }

    /**
     * 原单查看页面
     */
    public static String getOriginalEntityDetail(String entityId) {
        return "wtam_busitripselfbill".equals(entityId) ? "wtam_busitripselfdetail" : "wtam_busitripdetail";
    }

    /**
     * 原单编辑页面
     */
    public static String getOriginalEntityEdit(String entityId) {
        return "wtam_busitripselfbill".equals(entityId) ? "wtam_busitripselfbillmob" : "wtam_busitripbillmob";
    }
}
