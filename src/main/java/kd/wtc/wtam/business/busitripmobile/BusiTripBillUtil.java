/*
 * Static helpers on business-trip bill data shared by the web and mobile pages. A bill counts as
 * wholly disused when it has trip rows and every one of them is cancelled ("cancelstatus"); a bill
 * without rows is not disused, since its trip info is still to be entered. A row's start or end
 * shows as its date with the morning/afternoon text for a half day, the date for a whole day,
 * and the date and time for a custom time. The total trip time of a bill sums the rows that are
 * not cancelled per unit, one line per unit ("2.00天", "3.50小时"). The trip type's rule flags map
 * to the row fields they make required: isreasonrequired to the reason, isvehicle to the travel
 * tool, isplace to both places.
 */
package kd.wtc.wtam.business.busitripmobile;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.common.model.BusiTimeTypeEnum;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.common.util.Tuple;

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

    /**
     * 分录日期显示文本
     *
     * @param entry     出差分录
     * @param methodKey 时间类型字段（上半天、下半天、全天、自定义）
     * @param dateKey   日期字段
     * @param upStr     上半天文本
     * @param downStr   下半天文本
     * @return 显示文本，日期为空时为空串
     */
    public static String getDateMethodStr(DynamicObject entry, String methodKey, String dateKey, String upStr, String downStr) {
        Date date = entry.getDate(dateKey);
        if (date == null) {
            return "";
        }
        return BusiTripBillService.getInstance().getDateDisplayStr(date, entry.getString(methodKey), upStr, downStr);
    }

    /**
     * 出差总时长（按单位分行）
     */
    public static List<String> getTripTotalTime(DynamicObject bill) {
        List<DynamicObject> live = bill.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> !entry.getBoolean("cancelstatus")).collect(Collectors.toList());
        Tuple<BigDecimal, BigDecimal> sum = BusiTripBillService.getInstance().sumTripTimeByUnit(live);
        BigDecimal days = sum.getKey();
        BigDecimal hours = sum.getValue();
        List<String> lines = new ArrayList<>(2);
        if (days.signum() != 0) {
            lines.add(days.setScale(2, RoundingMode.HALF_UP).toPlainString() + BusiTimeTypeEnum.DAY.getDescription());
        }
        if (hours.signum() != 0) {
            lines.add(hours.setScale(2, RoundingMode.HALF_UP).toPlainString() + BusiTimeTypeEnum.HOUR.getDescription());
        }
        return lines;
    }

    /**
     * 总时长换行显示
     * Shows the total trip time, one line per unit, in the container flexKey; mode names the page
     * kind ("apply") and shows the same lines.
     */
    public static void tripTotalTimeLineFeed(DynamicObject bill, IFormView view, String flexKey, String mode) {
        ((Label) view.getControl(flexKey)).setText(String.join("\n", getTripTotalTime(bill)));
    }

    /**
     * 变更单的原单数据
     * The map a new change bill is filled from, as BusiTripBillService builds it.
     */
    public static Map<String, Object> getReturnMap(DynamicObject bill) {
        return BusiTripBillService.getInstance().genOriginDataMap(bill);
    }

    /**
     * 保存后打开查看页面
     */
    public static void showBusTripDetail(String formId, IDataModel model, IFormView view) {
        BillContainerService.getInstance().openDetailPage(view, formId, model.getDataEntity().getLong("id"), new HashMap<>(2));
    }

    /**
     * 规则必填项转换成字段标识
     */
    public static List<String> setMustInpConvert(List<String> mustInput) {
        List<String> fields = new ArrayList<>(4);
        if (mustInput.contains("isreasonrequired")) {
            fields.add("tripresontex");
        }
        if (mustInput.contains("isvehicle")) {
            fields.add("traveltool");
        }
        if (mustInput.contains("isplace")) {
            fields.add("from");
            fields.add("to");
        }
        return fields;
    }

    /**
     * 设置字段必录
     * Marks the listed fields required and the other rule-driven fields optional.
     */
    public static void setFieldMustInput(List<String> fieldKeys, IFormView view) {
        for (String key : new String[]{"tripresontex", "traveltool", "from", "to"}) {
            ((FieldEdit) view.getControl(key)).setMustInput(fieldKeys.contains(key));
        }
    }
}
