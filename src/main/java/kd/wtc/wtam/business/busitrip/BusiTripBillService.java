/*
 * Service behind the business-trip bill pages. It builds the display strings of a trip row's
 * start and end from the dates and the start/end methods (half day, whole day or custom time, the
 * same forms the time-range control writes), the row count and total time shown in the "sumstr"
 * label, the visibility of the row operations, and the "parent map" that a new change bill is
 * filled from. The parent map is a plain mutable map; its "parent" value is a Long and its
 * "entryentity" value a fastjson JSONArray of row objects, as the change bill reads them.
 */
package kd.wtc.wtam.business.busitrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.common.model.BusiTimeTypeEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 出差申请单服务
 */
public class BusiTripBillService {

    private static final BusiTripBillService INSTANCE = new BusiTripBillService();

    private static final String ENTRY = "entryentity";

    public static BusiTripBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 设置分录记录条数及合计时长
     * Shows "sumflex" with the row count and the total time when the bill has rows; with no rows
     * the text is cleared and the panel hidden. Times are summed per unit, so a cancelled row,
     * whose triptime is 0, adds nothing.
     */
    public void setSumStr(IFormView view, IDataModel model) {
        Label labSumstr = view.getControl("sumstr");
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRY);
        if (entrys == null || entrys.isEmpty()) {
            labSumstr.setText("");
            view.setVisible(Boolean.FALSE, "sumflex");
            return;
        }
        Tuple<BigDecimal, BigDecimal> sum = sumTripTimeByUnit(entrys);
        BigDecimal days = sum.getKey();
        BigDecimal hours = sum.getValue();
        StringBuilder total = new StringBuilder();
        if (days.signum() != 0) {
            total.append(days.stripTrailingZeros().toPlainString()).append(BusiTimeTypeEnum.DAY.getDescription());
        }
        if (hours.signum() != 0) {
            total.append(hours.stripTrailingZeros().toPlainString()).append(BusiTimeTypeEnum.HOUR.getDescription());
        }
        if (total.length() == 0) {
            total.append('0').append(BusiTimeTypeEnum.DAY.getDescription());
        }
        labSumstr.setText(ResManager.loadKDString("共{0}条出差信息，合计{1}", "BusiTripBillService_0",
                "wtc-wtam-business", entrys.size(), total.toString()));
        view.setVisible(Boolean.TRUE, "sumflex");
    }

    /**
     * 按单位合计出差时长
     * The trip times of the rows summed per unit: days (unit "A") as the key, hours (any other
     * unit) as the value; a row without a time adds nothing.
     */
    public Tuple<BigDecimal, BigDecimal> sumTripTimeByUnit(Iterable<DynamicObject> entrys) {
        BigDecimal days = BigDecimal.ZERO;
        BigDecimal hours = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            BigDecimal tripTime = entry.getBigDecimal("triptime");
            if (tripTime == null) {
                continue;
            }
            if (BusiTimeTypeEnum.DAY.getCode().equals(entry.getString("unit"))) {
                days = days.add(tripTime);
            } else {
                hours = hours.add(tripTime);
            }
        }
        return new Tuple<>(days, hours);
    }

    /**
     * 分录开始、结束日期显示文本
     * Half days ("0"/"1") give the date with the morning/afternoon text, a whole day ("2") the
     * date, and custom ("3") the date and time. Returns null when a date is missing or the two
     * methods do not form a valid pair.
     */
    public Tuple<String, String> getEntryStartEndDateDisplayStr(Date startDate, Date endDate, String startMethod, String endMethod) {
        if (startDate == null || endDate == null || WTCStringUtils.isEmpty(startMethod) || WTCStringUtils.isEmpty(endMethod)) {
            return null;
        }
        if (!WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod, endMethod)) {
            return null;
        }
        String upStr = BusiTripBillKDStringHelper.dayUp();
        String downStr = BusiTripBillKDStringHelper.dayDown();
        return new Tuple<>(getDateDisplayStr(startDate, startMethod, upStr, downStr), getDateDisplayStr(endDate, endMethod, upStr, downStr));
    }

    /**
     * 日期显示文本
     * One start or end: the date followed by upStr or downStr for a half day, the date for a whole
     * day, the date and time for a custom time.
     */
    public String getDateDisplayStr(Date date, String method, String upStr, String downStr) {
        if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(method)) {
            return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date) + upStr;
        }
        if (WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(method)) {
            return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date) + downStr;
        }
        if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(method)) {
            return WTCInteDateUtil.formatBySysTzAndUserFmt(date);
        }
        return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date);
    }

    /**
     * 校验当前分录是否已台账落库
     * True blocks editing, cancelling or restoring the current row, after a tip: the row (or, on a
     * change bill, the original row it changes) is already written to the trip ledger.
     */
    public boolean checkEntryStorage(IFormView view, IDataModel model) {
        DynamicObject row = model.getEntryRowEntity(ENTRY, model.getEntryCurrentRowIndex(ENTRY));
        if (row == null || !isStored(row)) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("出差信息已落入台账，不允许操作。", "BusiTripBillService_2", "wtc-wtam-business"));
        return true;
    }

    /**
     * 校验单据是否有分录已台账落库
     * The same check for every row: true, after the same tip, when any row is already in the ledger.
     */
    public boolean checkAllEntryStorage(IFormView view, IDataModel model) {
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            if (isStored(row)) {
                view.showTipNotification(ResManager.loadKDString("出差信息已落入台账，不允许操作。", "BusiTripBillService_2", "wtc-wtam-business"));
                return true;
            }
        }
        return false;
    }

    private static boolean isStored(DynamicObject row) {
        List<Long> ids = new ArrayList<>();
        ids.add(row.getLong("id"));
        if (row.containsProperty("entryparentid") && row.getLong("entryparentid") != 0L) {
            ids.add(row.getLong("entryparentid"));
        }
        return new HRBaseServiceHelper("wtam_busitripledger").isExists(new QFilter("entryid", "in", ids));
    }

    /**
     * 设置分录行操作可见性
     * An original bill offers add, edit and delete. A change bill also offers cancel (when a row
     * is not cancelled), revoke cancel (when a row is cancelled) and the change record (when a row
     * came from the parent bill); a change bill marked as not travelling offers no row operation.
     */
    public void setOpLineVisable(IDataModel model, IFormView view) {
        DynamicObject bill = model.getDataEntity();
        boolean isChange = bill.containsProperty("ischange") && bill.getBoolean("ischange");
        if (!isChange) {
            view.setVisible(Boolean.TRUE, "newentry", "editentry", "deleteentry");
            view.setVisible(Boolean.FALSE, "cancelentry", "revokecancelentry", "changeddetail");
            return;
        }
        boolean notTrip = bill.containsProperty("isnottrip") && bill.getBoolean("isnottrip");
        if (notTrip) {
            view.setVisible(Boolean.FALSE, "newentry", "editentry", "deleteentry", "cancelentry",
                    "revokecancelentry", "changeddetail");
            return;
        }
        boolean hasActive = false;
        boolean hasCancelled = false;
        boolean hasFromParent = false;
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRY);
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                if (entry.getBoolean("cancelstatus")) {
                    hasCancelled = true;
                } else {
                    hasActive = true;
                }
                if (entry.getLong("entryparentid") != 0L) {
                    hasFromParent = true;
                }
            }
        }
        view.setVisible(Boolean.TRUE, "newentry", "editentry", "deleteentry");
        view.setVisible(hasActive, "cancelentry");
        view.setVisible(hasCancelled, "revokecancelentry");
        view.setVisible(hasFromParent, "changeddetail");
    }

    /**
     * 生成变更单的原单数据
     * The map a new change bill is filled from. "parent" is the Long id of the given bill,
     * "originalid" the id of the first bill of the chain; base data go as Long ids, and each trip
     * row as a JSONObject whose "id" becomes the change row's "entryparentid".
     */
    public Map<String, Object> genOriginDataMap(DynamicObject bill) {
        Map<String, Object> map = new HashMap<>(16);
        long billId = bill.getLong("id");
        map.put("parent", Long.valueOf(billId));
        map.put("employee", getBaseDataId(bill, "employee"));
        map.put("attfile", getBaseDataId(bill, "attfile"));
        map.put("attfilebasef7", getBaseDataId(bill, "attfilebasef7"));
        map.put("org", getBaseDataId(bill, "org"));
        long originalId = bill.getBoolean("ischange") ? bill.getLong("originalid") : 0L;
        map.put("originalid", Long.valueOf(originalId != 0L ? originalId : billId));
        map.put("applytyperadio", bill.getString("applytyperadio"));
        map.put("billstyle", bill.getString("billstyle"));
        JSONArray entryArray = new JSONArray();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTRY);
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                entryArray.add(genEntryJson(entry));
            }
        }
        map.put(ENTRY, entryArray);
        return map;
    }

    private JSONObject genEntryJson(DynamicObject entry) {
        JSONObject row = new JSONObject();
        row.put("id", entry.getLong("id"));
        JSONObject type = new JSONObject();
        type.put("id", getBaseDataId(entry, "busitriptype"));
        row.put("busitriptype", type);
        putIdObject(row, entry, "to");
        putIdObject(row, entry, "from");
        row.put("startdate", entry.getDate("startdate"));
        row.put("enddate", entry.getDate("enddate"));
        row.put("owndate", entry.getDate("owndate"));
        row.put("startdatestr", entry.getString("startdatestr"));
        row.put("enddatestr", entry.getString("enddatestr"));
        row.put("startmethod", entry.getString("startmethod"));
        row.put("endmethod", entry.getString("endmethod"));
        row.put("enclosuremode", entry.getString("enclosuremode"));
        row.put("triptime", entry.getBigDecimal("triptime"));
        row.put("efftctime", entry.getBigDecimal("efftctime"));
        row.put("unit", entry.getString("unit"));
        row.put("cancelstatus", entry.getBoolean("cancelstatus"));
        DynamicObject tool = entry.getDynamicObject("traveltool");
        if (tool != null) {
            JSONObject toolJson = new JSONObject();
            toolJson.put("id", tool.getLong("id"));
            long masterId = tool.containsProperty("masterid") ? tool.getLong("masterid") : 0L;
            toolJson.put("masterid", masterId != 0L ? masterId : tool.getLong("id"));
            row.put("traveltool", toolJson);
        }
        row.put("tripresontex", toLocaleJson(entry.get("tripresontex")));
        row.put("strapplytime", toLocaleJson(entry.get("strapplytime")));
        return row;
    }

    private void putIdObject(JSONObject row, DynamicObject entry, String field) {
        Long id = getBaseDataId(entry, field);
        if (id != null) {
            JSONObject idJson = new JSONObject();
            idJson.put("id", id);
            row.put(field, idJson);
        }
    }

    /**
     * Locale text as a JSONObject of language to text; plain text is kept under the current
     * language.
     */
    private JSONObject toLocaleJson(Object value) {
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (value instanceof ILocaleString) {
            json.putAll((ILocaleString) value);
        } else {
            json.putAll(new OrmLocaleValue(value.toString()));
        }
        return json;
    }

    private Long getBaseDataId(DynamicObject dy, String field) {
        if (!dy.containsProperty(field)) {
            return null;
        }
        DynamicObject baseData = dy.getDynamicObject(field);
        return baseData == null ? null : Long.valueOf(baseData.getLong("id"));
    }

    /**
     * 查询出差单
     */
    public DynamicObject queryOne(long pkId) {
        return new HRBaseServiceHelper("wtam_busitripbill").queryOne(pkId);
    }

    /**
     * 重新计算分录申请时长
     * Runs the row's trip-type check on the bill and writes its applied time into the row; a failed
     * check leaves the row and shows why.
     */
    public void refreshEntryApplyTime(IFormView view, IDataModel model, DynamicObject bill, DynamicObject row, int rowIndex) {
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view), view.getEntityId());
        applyAttr.setOpKey("save");
        applyAttr.getBillDys().add(bill);
        applyAttr.setBillEntityCheckContext(new UnifyBillEntityCheckContext(bill, row, rowIndex, ENTRY));
        BillResponse response = new BustripEntityCheckService(bill.getLong("attfile"), UnifyBillEnum.TP,
                ApplyBillCheckEnum.BUSTRIP, row, applyAttr, null).checkBaseSet();
        if (!response.isSuccess()) {
            view.showTipNotification(response.getMessage().get(0));
            return;
        }
        BillApplyTimeResult time = response.getData();
        model.setValue("triptime", time.getTimeByUnit(), rowIndex);
        model.setValue("efftctime", time.getOtherTime(), rowIndex);
        model.setValue("unit", time.getUnit(), rowIndex);
        model.setValue("strapplytime", time.getDesc(), rowIndex);
    }

    /**
     * 重新计算申请时长及日期显示值
     * For every row that is not cancelled: its applied time and its start and end display texts.
     */
    public void refreshApplyTimeAndDateDisplayStr(IFormView view, IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (!entry.getBoolean("cancelstatus")) {
                refreshEntryApplyTimeAndDateDisplayStr(view, model, bill, entry, i);
            }
        }
    }

    /**
     * 重新计算分录申请时长及日期显示值
     * The same for one row.
     */
    public void refreshEntryApplyTimeAndDateDisplayStr(IFormView view, IDataModel model, DynamicObject bill, DynamicObject row, int rowIndex) {
        refreshEntryApplyTime(view, model, bill, row, rowIndex);
        setEntryDateDisplayStr(model, row, rowIndex);
    }

    /**
     * 设置分录日期显示值
     * The row's start and end display texts from its dates and methods; a row whose dates or
     * methods are not complete keeps its texts.
     */
    public void setEntryDateDisplayStr(IDataModel model, DynamicObject row, int rowIndex) {
        Tuple<String, String> display = getEntryStartEndDateDisplayStr(row.getDate("startdate"), row.getDate("enddate"),
                row.getString("startmethod"), row.getString("endmethod"));
        if (display != null) {
            model.setValue("startdatestr", display.getKey(), rowIndex);
            model.setValue("enddatestr", display.getValue(), rowIndex);
        }
    }

    /**
     * 变更处理方式切换后重置取消状态
     * Each row takes back the cancel state of the parent row it changes (by "entryparentid"); a row of
     * its own, or of a bill without a parent, is not cancelled.
     */
    public void resetCancelStateAfterBillStateChange(IFormView view, long parentId) {
        Map<Long, Boolean> parentCancel = new HashMap<>(16);
        DynamicObject parent = parentId == 0L ? null : queryOne(parentId);
        if (parent != null) {
            parent.getDynamicObjectCollection(ENTRY).forEach(row -> parentCancel.put(row.getLong("id"), row.getBoolean("cancelstatus")));
        }
        for (DynamicObject entry : view.getModel().getEntryEntity(ENTRY)) {
            entry.set("cancelstatus", parentCancel.getOrDefault(entry.getLong("entryparentid"), Boolean.FALSE));
        }
    }

    /**
     * 移动端查看页面的单据id
     * The bill a mobile detail page shows: the pk of its show parameter, else the id a message or
     * workflow link passed as custom param "pkId", "billId" or "businessKey"; 0 when none is given.
     */
    public long getTpBillId(MobileBillShowParameter param) {
        long pkId = DynamicObject.toLong(param.getPkId());
        for (String key : new String[]{"pkId", "billId", "businessKey"}) {
            Object value = param.getCustomParam(key);
            if (pkId == 0L && value != null && !String.valueOf(value).isEmpty()) {
                pkId = Long.parseLong(String.valueOf(value));
            }
        }
        return pkId;
    }
}
