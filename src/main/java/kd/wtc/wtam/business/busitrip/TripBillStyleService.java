/*
 * Page style of the business-trip bill. In the single style the bill holds one trip row, edited in
 * the child page "wtam_singlebusitripinfo" embedded in the bill's "singleflex" panel instead of in
 * the modal trip-info popup. The embedded child's page id is kept in the bill's page cache under
 * CACHE_SINGLE_FLEX_PAGE_ID, where BusiTripStylePlugin finds it; the child gets the same custom
 * params as the popup ("attfile" as a Long, "employee", "isfromchange", "parent", and "editentry"
 * for the existing row) plus "singleStyle" = true. writeTripInfoToPage writes a trip-info entity,
 * from the popup or from the child, back into the bill's trip rows.
 */
package kd.wtc.wtam.business.busitrip;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 出差申请单风格服务
 */
public class TripBillStyleService {

    private static final TripBillStyleService INSTANCE = new TripBillStyleService();

    /**
     * Page cache key of the bill holding the page id of the embedded single-style child page.
     */
    public static final String CACHE_SINGLE_FLEX_PAGE_ID = "CACHE_SINGLE_FLEX_PAGE_ID";

    /**
     * Key of the bill panel the single-style child page is shown in.
     */
    public static final String SINGLE_FLEX = "singleflex";

    /**
     * Operations after whose success the single-style child page is rebuilt from the saved bill.
     */
    public static final Collection<String> REFRESH_OP = Collections.unmodifiableList(
            Arrays.asList("save", "submit", "submiteffect", "unsubmit"));

    private static final String ENTRY = "entryentity";

    /**
     * Trip-info fields that a locked child page disables.
     */
    private static final String[] TRIP_INFO_KEYS = {"busitriptype", "traveltool", "to", "from", "tripresontex",
            "wtctimerange"};

    /**
     * Trip-info fields copied into the bill row as they are.
     */
    private static final String[] VALUE_FIELDS = {"startdate", "enddate", "startmethod", "endmethod",
            "startdatestr", "enddatestr", "owndate", "triptime", "efftctime", "unit", "enclosuremode"};

    /**
     * Base-data fields of a trip row, copied by id.
     */
    private static final String[] BASEDATA_FIELDS = {"busitriptype", "traveltool", "to", "from"};

    public static TripBillStyleService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否单页风格
     */
    public static boolean singleStyle(DynamicObject bill) {
        return bill != null && BillOpenStyleEnum.SINGLE.getCode().equals(bill.getString("billstyle"));
    }

    /**
     * 单页风格下加载出差信息子页面
     * Shows the child page in the bill's current status.
     */
    public void handleSingleStyle(IFormView billView, String childFormId) {
        showSingleFlex(billView, childFormId, billView.getFormShowParameter().getStatus(), false);
    }

    /**
     * 重新加载出差信息子页面
     * Rebuilds the child page from the bill's current rows in the given status; lock makes the
     * trip info read-only.
     */
    public void failureFlushSingleFlex(IFormView billView, String childFormId, OperationStatus status, boolean lock) {
        showSingleFlex(billView, childFormId, lock ? OperationStatus.VIEW : status, lock);
    }

    /**
     * 切换出差信息子页面状态
     * Sets the child page's status and enables its trip-info fields unless the status is view.
     */
    public void changeSingleFlexStatus(IFormView childView, OperationStatus status) {
        if (childView == null) {
            return;
        }
        childView.setStatus(status);
        childView.setEnable(status != OperationStatus.VIEW, TRIP_INFO_KEYS);
    }

    private void showSingleFlex(IFormView billView, String childFormId, OperationStatus status, boolean lock) {
        IPageCache pageCache = billView.getPageCache();
        String oldPageId = pageCache.get(CACHE_SINGLE_FLEX_PAGE_ID);
        if (!WTCStringUtils.isEmpty(oldPageId)) {
            IFormView oldView = billView.getView(oldPageId);
            if (oldView != null) {
                oldView.close();
            }
        }
        DynamicObject bill = billView.getModel().getDataEntity(true);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(childFormId);
        String pageId = UUID.randomUUID().toString().replace("-", "");
        showParameter.setPageId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SINGLE_FLEX);
        showParameter.setStatus(status);
        showParameter.setCustomParam("singleStyle", Boolean.TRUE);
        showParameter.setCustomParam("isfromchange", bill.getBoolean("ischange"));
        showParameter.setCustomParam("parent", bill.getLong("parent"));
        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee != null) {
            showParameter.setCustomParam("employee", employee.getPkValue());
        }
        DynamicObject attFile = bill.getDynamicObject("attfile");
        if (attFile != null) {
            showParameter.setCustomParam("attfile", Long.valueOf(attFile.getLong("id")));
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTRY);
        if (entrys != null && !entrys.isEmpty()) {
            DynamicObject entry = entrys.get(0);
            Map<String, Object> editEntry = new HashMap<>(4);
            editEntry.put("editentry", entry);
            editEntry.put("rowindex", 1);
            editEntry.put("strapplytime", entry.getString("strapplytime"));
            editEntry.put("tripresontex", entry.get("tripresontex"));
            showParameter.setCustomParam("editentry", editEntry);
        }
        billView.showForm(showParameter);
        pageCache.put(CACHE_SINGLE_FLEX_PAGE_ID, pageId);
        if (lock) {
            IFormView childView = billView.getView(pageId);
            if (childView != null) {
                childView.setEnable(Boolean.FALSE, TRIP_INFO_KEYS);
            }
        }
    }

    /**
     * 出差信息回写单据分录
     * The target row is rowindex - 1 when the trip info came from an existing row, row 0 in the
     * single style (created when the bill has none), and otherwise a new row. An original entry id
     * in "changecheck" becomes the row's "entryparentid".
     */
    public static void writeTripInfoToPage(DynamicObject tripInfo, IFormView billView) {
        IDataModel model = billView.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRY);
        int rowIndex = tripInfo.containsProperty("rowindex") ? tripInfo.getInt("rowindex") - 1 : -1;
        if (rowIndex < 0 || rowIndex >= entrys.size()) {
            if (singleStyle(model.getDataEntity()) && !entrys.isEmpty()) {
                rowIndex = 0;
            } else {
                rowIndex = model.createNewEntryRow(ENTRY);
            }
        }
        for (String field : BASEDATA_FIELDS) {
            Object value = tripInfo.get(field);
            model.setValue(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
        }
        for (String field : VALUE_FIELDS) {
            model.setValue(field, tripInfo.get(field), rowIndex);
        }
        model.setValue("tripresontex", toLocaleValue(tripInfo.get("tripresontex")), rowIndex);
        model.setValue("strapplytime", toLocaleValue(tripInfo.get("strapplytime")), rowIndex);
        long entryParentId = tripInfo.containsProperty("changecheck") ? tripInfo.getLong("changecheck") : 0L;
        if (entryParentId != 0L) {
            model.setValue("entryparentid", entryParentId, rowIndex);
        }
        billView.updateView(ENTRY);
    }

    private static OrmLocaleValue toLocaleValue(Object value) {
        if (value == null) {
            return null;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                if (item.getKey() != null && item.getValue() != null) {
                    localeValue.setItem(item.getKey().toString(), item.getValue().toString());
                }
            }
        } else {
            localeValue.setLocaleValue(value.toString());
        }
        return localeValue;
    }

    /**
     * 缓存分录申请时长
     * Keeps each row's applied time in the page cache under "triptime" and "efftctime" with the row
     * index, as the bill was bound.
     */
    public static void cacheEntryApplyTime(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        DynamicObjectCollection entrys = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            pageCache.put("triptime" + i, entry.getBigDecimal("triptime") == null ? null : entry.getBigDecimal("triptime").toPlainString());
            pageCache.put("efftctime" + i, entry.getBigDecimal("efftctime") == null ? null : entry.getBigDecimal("efftctime").toPlainString());
        }
    }
}
