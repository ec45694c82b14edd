/*
 * Service behind the batch trip bill, its change bill and its dialogs. A bill row ("entryentity")
 * is one person's attendance file; its sub-rows ("subentryentity") are the trips, each with a trip
 * type, a period and the applied time computed by the vendor's trip check for that person. The row
 * keeps the span of its trips (sdate, edate), their types as text and their total time. A
 * cancelled row of a change bill ("isnottrip") counts no time; its sub-rows' times are kept in the
 * page cache ("entryapplytime", row index to the times of its sub-rows) so a restore can bring
 * them back. The checks behind the dialog's "ensure" and the bill's submit run the vendor's trip
 * check per person and look for trips of the same person in other rows of the bill that overlap.
 */
package kd.wtc.wtam.business.busitrip.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.common.model.BusiTimeTypeEnum;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillPeriodService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.BillEntryEntityVo;

/**
 * 批量出差服务
 */
public class BatchBusiTripService {

    private static final String PROJECT = "wtc-wtam-business";
    private static final String ENTRY = "entryentity";
    private static final String SUB_ENTRY = "subentryentity";
    private static final String APPLY_TIME_CACHE = "entryapplytime";

    /**
     * The one instance, the bean of the application context.
     */
    public static BatchBusiTripService getInstance() {
        return WTCAppContextHelper.getBean(BatchBusiTripService.class);
    }

    /**
     * 批量出差明细界面，新增或修改
     */
    public FormShowParameter getBatchBusiInfoForm(boolean edit) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtam_batchbusiinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(edit ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        return parameter;
    }

    /**
     * 分录的出差起止日期: the earliest start and latest end of the row's trips (-1: every row).
     */
    public void fillBusiEntryDateInfo(IFormView view, int rowIndex) {
        for (DynamicObject row : rows(view.getModel(), rowIndex)) {
            Date start = null;
            Date end = null;
            for (DynamicObject subRow : row.getDynamicObjectCollection(SUB_ENTRY)) {
                Date subStart = subRow.getDate("startdate");
                Date subEnd = subRow.getDate("enddate");
                start = start == null || subStart != null && subStart.before(start) ? subStart : start;
                end = end == null || subEnd != null && subEnd.after(end) ? subEnd : end;
            }
            row.set("sdate", start);
            row.set("edate", end);
        }
    }

    /**
     * 汇总信息: the number of rows that are not cancelled and their total time, per unit, in "sumstr".
     */
    public void refreshBusiInfoSummary(IFormView view) {
        int count = 0;
        BigDecimal days = BigDecimal.ZERO;
        BigDecimal hours = BigDecimal.ZERO;
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("isnottrip")) {
                continue;
            }
            count++;
            BigDecimal time = row.getBigDecimal("sumtriptime");
            if (time != null && BusiTimeTypeEnum.HOUR.getCode().equals(row.getString("unit"))) {
                hours = hours.add(time);
            } else if (time != null) {
                days = days.add(time);
            }
        }
        String total = days.stripTrailingZeros().toPlainString() + BusiTimeTypeEnum.DAY.getDescription();
        if (hours.signum() != 0) {
            total += hours.stripTrailingZeros().toPlainString() + BusiTimeTypeEnum.HOUR.getDescription();
        }
        Label summary = view.getControl("sumstr");
        summary.setText(ResManager.loadKDString("共{0}条出差明细，合计{1}", "BatchBusiTripService_0", PROJECT, count, total));
    }

    /**
     * 处理子单据中生效日期-失效日期: the dialog's period goes to the first sub-row of the row
     * (-1: of every row whose trip has no period yet), made when missing.
     */
    public void bridgeEfftcTimeToSubEntry(IDataModel model, DynamicObject infoDyn, int rowIndex) {
        for (DynamicObject row : rows(model, rowIndex)) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection(SUB_ENTRY);
            DynamicObject subRow = subRows.isEmpty() ? subRows.addNew() : subRows.get(0);
            if (rowIndex >= 0 || subRow.getDate("startdate") == null) {
                for (String field : new String[]{"startdate", "enddate", "startmethod", "endmethod"}) {
                    subRow.set(field, infoDyn.get(field));
                }
            }
        }
    }

    /**
     * 处理子单据中的字段: each trip's applied time and unit, and the row's trip types and total
     * (-1: every row that is not cancelled).
     */
    public void fillBusiEntryInfo(IFormView view, int rowIndex) {
        for (DynamicObject row : rows(view.getModel(), rowIndex)) {
            if (rowIndex < 0 && row.getBoolean("isnottrip")) {
                continue;
            }
            Set<String> types = new LinkedHashSet<>();
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject subRow : row.getDynamicObjectCollection(SUB_ENTRY)) {
                BillApplyTimeResult time = applyTime(row.getLong("attfilebasef7.boid"), subRow);
                subRow.set("applytime", time == null ? BigDecimal.ZERO : time.getTimeByUnit());
                subRow.set("unit", time == null ? null : time.getUnit());
                total = total.add(subRow.getBigDecimal("applytime"));
                row.set("unit", subRow.getString("unit"));
                if (subRow.getDynamicObject("busitriptype") != null) {
                    types.add(subRow.getDynamicObject("busitriptype").getString("name"));
                }
            }
            row.set("busitriptypes", String.join("、", types));
            row.set("sumtriptime", total);
        }
    }

    /**
     * 明细界面的申请时长文本: the time with its unit, or "-" without a time.
     */
    public void setBusiTimeText(IDataModel model) {
        BigDecimal time = (BigDecimal) model.getValue("applytime");
        String unit = BusiTimeTypeEnum.HOUR.getCode().equals(model.getValue("unit"))
                ? BusiTimeTypeEnum.HOUR.getDescription() : BusiTimeTypeEnum.DAY.getDescription();
        model.setValue("applytimetxt", time == null || time.signum() <= 0 ? "-" : time.stripTrailingZeros().toPlainString() + unit);
    }

    /**
     * 明细界面重新计算申请时长, for the dialog's first attendance file.
     */
    public void refreshBusiTime(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject info = model.getDataEntity(true);
        DynamicObjectCollection files = info.getDynamicObjectCollection(ENTRY);
        BillApplyTimeResult time = files.isEmpty() ? null : applyTime(files.get(0).getLong("attfilebasef7.boid"), info);
        model.setValue("applytime", time == null ? BigDecimal.ZERO : time.getTimeByUnit());
        model.setValue("unit", time == null ? null : time.getUnit());
        setBusiTimeText(model);
        view.updateView("applytimetxt");
    }

    /**
     * 考勤档案选择范围: the admin orgs whose files may be picked for a bill of this admin org; null
     * (no limit) without one.
     */
    public List<Long> getBatchBusiLimitAdminOrg(Long adminOrgId) {
        return adminOrgId == null || adminOrgId == 0L ? null : Collections.singletonList(adminOrgId);
    }

    /**
     * 批量出差单或其变更单
     */
    public DynamicObject queryOne(Object pk) {
        return new HRBaseServiceHelper("wtam_batchbusitrip").loadSingle(pk);
    }

    /**
     * 保存前校验: at least one row, and a type and a period on every trip.
     */
    public BillResponse checkDataRule(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        if (rows.isEmpty()) {
            return BillResponse.fail(ResManager.loadKDString("请添加出差明细。", "BatchBusiTripService_1", PROJECT));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObjectCollection subRows = rows.get(i).getDynamicObjectCollection(SUB_ENTRY);
            boolean complete = !subRows.isEmpty() && subRows.stream().allMatch(s -> s.getDate("startdate") != null
                    && s.getDate("enddate") != null && s.getDynamicObject("busitriptype") != null);
            if (!complete) {
                return BillResponse.fail(ResManager.loadKDString("第{0}行出差信息不完整。", "BatchBusiTripService_2", PROJECT, i + 1));
            }
        }
        return BillResponse.success();
    }

    /**
     * 缓存分录申请时长, of the rows that are not cancelled.
     */
    public void cacheEntryApplyTime(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        JSONObject cache = pageCache.get(APPLY_TIME_CACHE) == null ? new JSONObject() : JSONObject.parseObject(pageCache.get(APPLY_TIME_CACHE));
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).getBoolean("isnottrip")) {
                JSONArray times = new JSONArray();
                rows.get(i).getDynamicObjectCollection(SUB_ENTRY).forEach(s -> times.add(s.getBigDecimal("applytime")));
                cache.put(String.valueOf(i), times);
            }
        }
        pageCache.put(APPLY_TIME_CACHE, cache.toJSONString());
    }

    /**
     * 分录失效: the row is cancelled and its trips count no time.
     */
    public void loseEfficacyEntry(IDataModel model, DynamicObject entry, Integer rowIndex) {
        model.setValue("isnottrip", true, rowIndex);
        entry.getDynamicObjectCollection(SUB_ENTRY).forEach(s -> s.set("applytime", BigDecimal.ZERO));
        entry.set("sumtriptime", BigDecimal.ZERO);
    }

    /**
     * 恢复分录申请时长: the sub-row's time from the page cache (computed again when none is kept),
     * and the row's total.
     */
    public void refreshEntryApplyTime(IFormView view, DynamicObject entry, DynamicObject subEntry, int rowIndex, int subIndex) {
        String cached = view.getPageCache().get(APPLY_TIME_CACHE);
        JSONArray times = cached == null ? null : JSONObject.parseObject(cached).getJSONArray(String.valueOf(rowIndex));
        BigDecimal time = times != null && subIndex < times.size() ? times.getBigDecimal(subIndex) : null;
        if (time == null) {
            BillApplyTimeResult computed = applyTime(entry.getLong("attfilebasef7.boid"), subEntry);
            time = computed == null ? BigDecimal.ZERO : computed.getTimeByUnit();
        }
        subEntry.set("applytime", time);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject subRow : entry.getDynamicObjectCollection(SUB_ENTRY)) {
            total = total.add(subRow.getBigDecimal("applytime"));
        }
        entry.set("sumtriptime", total);
    }

    /**
     * 明细确认校验: the dialog's trip for each of its attendance files, against the other rows of
     * the bill (parentBill, may be null; editIndex is the row the dialog edits, -1 when it adds).
     * Each row is marked "checksuccess"; a failing one adds an error keyed by its file.
     */
    public void checkBusiInfo(DynamicObject info, DynamicObject parentBill, int editIndex, OperationResult result) {
        int newRowNo = parentBill == null ? 1 : parentBill.getDynamicObjectCollection(ENTRY).size() + 1;
        for (DynamicObject row : info.getDynamicObjectCollection(ENTRY)) {
            DynamicObject file = row.getDynamicObject("attfilebasef7");
            String error = checkTrip(file, info, parentBill, editIndex >= 0 ? editIndex + 1 : newRowNo);
            row.set("checksuccess", error == null);
            if (error != null) {
                result.addErrorInfo(new OperateErrorInfo(error, file.getPkValue()));
            }
        }
    }

    /**
     * 单据分录校验: every trip of the rows that are not cancelled (only the row at onlyRow when it is
     * 0 or more); a failing row adds one error keyed by its id.
     */
    public void checkBusiEntries(DynamicObject bill, int onlyRow, OperationResult result) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (onlyRow >= 0 && i != onlyRow || row.getBoolean("isnottrip")) {
                continue;
            }
            for (DynamicObject subRow : row.getDynamicObjectCollection(SUB_ENTRY)) {
                String error = checkTrip(row.getDynamicObject("attfilebasef7"), subRow, bill, i + 1);
                if (error != null) {
                    result.addErrorInfo(new OperateErrorInfo(error, row.getPkValue()));
                    break;
                }
            }
        }
    }

    /**
     * Null when the trip passes the person's trip check and overlaps no trip of the same person in
     * another row of the bill; otherwise why not, after the person's name. rowNo is the trip's row
     * number (from 1).
     */
    private String checkTrip(DynamicObject file, DynamicObject trip, DynamicObject bill, int rowNo) {
        long boid = file == null ? 0L : file.getLong("boid");
        BillResponse response = new BustripEntityCheckService(boid, UnifyBillEnum.TP, ApplyBillCheckEnum.BUSTRIP, trip, null, null).checkBaseSet();
        if (response.isSuccess() && bill != null) {
            List<BillEntryEntityVo> others = new ArrayList<>();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
            for (int i = 0; i < rows.size(); i++) {
                if (i + 1 != rowNo && rows.get(i).getLong("attfilebasef7.boid") == boid && !rows.get(i).getBoolean("isnottrip")) {
                    for (DynamicObject subRow : rows.get(i).getDynamicObjectCollection(SUB_ENTRY)) {
                        others.add(tripVo(i + 1, boid, subRow));
                    }
                }
            }
            response = new BustripBillPeriodService().checkStagingBillRepeat(others, tripVo(rowNo, boid, trip));
        }
        return response.isSuccess() ? null : ResManager.loadKDString("{0}：{1}", "BatchBusiTripService_3", PROJECT,
                file == null ? "" : file.getString("name"), response.topErrMsg());
    }

    private static BillEntryEntityVo tripVo(int rowNo, long boid, DynamicObject trip) {
        BillEntryEntityVo vo = new BillEntryEntityVo();
        vo.setRowIndex(rowNo);
        vo.setAttFileBoid(boid);
        vo.setStartDate(trip.getDate("startdate"));
        vo.setEndDate(trip.getDate("enddate"));
        vo.setStartMethod(trip.getString("startmethod"));
        vo.setEndMethod(trip.getString("endmethod"));
        return vo;
    }

    /**
     * The person's applied time of the trip, or null when the trip check fails.
     */
    private static BillApplyTimeResult applyTime(long attFileBoId, DynamicObject trip) {
        BillResponse response = new BustripEntityCheckService(attFileBoId, UnifyBillEnum.TP, ApplyBillCheckEnum.BUSTRIP, trip, null, null).checkBaseSet();
        return response.isSuccess() ? response.getData() : null;
    }

    private static List<DynamicObject> rows(IDataModel model, int rowIndex) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        return rowIndex < 0 ? rows : rows.subList(rowIndex, rowIndex + 1);
    }
}
