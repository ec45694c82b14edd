/*
 * Which mobile page shows a bill entity: the detail (view) page and the edit page of the original
 * trip bills and of their change bills, and the original entity of a change entity. The page of the
 * bills applied for others when edited on mobile is wtam_busitripbillmob; that of their change bills
 * is wtam_busichangedetail and their change detail page wtam_buchangeotherdetail.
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

    /**
     * 变更单编辑页面
     */
    public static String getChangeEntityChangeedit(String entityId) {
        return "wtam_busiselfbillchange".equals(entityId) ? "wtam_buchangeselfmob" : "wtam_busichangedetail";
    }

    /**
     * 变更单查看页面
     */
    public static String getChangeEntityDetail(String entityId) {
        return "wtam_busiselfbillchange".equals(entityId) ? "wtam_buchangeselfdetail" : "wtam_buchangeotherdetail";
    }

    /**
     * 变更单对应的原单实体
     */
    public static String getChangeEntityOriginalentity(String entityId) {
        return "wtam_busiselfbillchange".equals(entityId) ? "wtam_busitripselfbill" : "wtam_busitripbill";
    }
}
