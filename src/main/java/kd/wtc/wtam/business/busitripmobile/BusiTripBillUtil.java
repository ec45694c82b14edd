/*
 * Static helpers on business-trip bill data shared by the web and mobile pages. A bill counts as
 * wholly disused when it has trip rows and every one of them is cancelled ("cancelstatus"); a bill
 * without rows is not disused, since its trip info is still to be entered.
 */
package kd.wtc.wtam.business.busitripmobile;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 出差单工具类
 */
public final class BusiTripBillUtil {

    private BusiTripBillUtil() {
    }

    /**
     * 单据分录是否全部废弃（取消）
     *
     * @param bill 出差单
     * @return 有分录且全部已取消时为true
     */
    public static boolean checkBillAllDisuse(DynamicObject bill) {
        if (bill == null || !bill.containsProperty("entryentity")) {
            return false;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entrys) {
            if (!entry.getBoolean("cancelstatus")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 多语言文本写入
     * Writes each language of a JSON text (language to text, as the parent map carries it) into the
     * model's locale value; nothing when either is missing.
     */
    public static void setLangValue(JSONObject langJson, OrmLocaleValue localeValue) {
        if (langJson == null || localeValue == null) {
            return;
        }
        for (String lang : langJson.keySet()) {
            localeValue.setItem(lang, langJson.getString(lang));
        }
    }
}
