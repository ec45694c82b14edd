/*
 * Business steps of the mobile trip bill pages. The person picker returns one of the user's
 * attendance file versions (its "id"); setAttFileInfo writes the file first, then its employee and
 * version, and the org when the org follows the file. The card of the trip rows is "entryentity"
 * on the original bills and "entryentity1" on the change bills; the tapped card is the focus row.
 * The pickers of trip type, travel tool and dates return maps that are written to that row; the
 * date picker's values are first put into the page cache ("startmethod", "endmethod", and
 * "startdate"/"enddate" as epoch milliseconds), where the row's date handler finds them, so the
 * durations are computed once, after the last value is in place. Before save or submit the
 * required fields and each live row's period (with the row check's message) are checked; a person
 * the user lost the rights on is reported in the box CONFIRM_TYPE_ATT_RIGHT, after which the page
 * clears him; and a bill whose attendance file version is no longer the current one is moved to
 * the current version, with a box (callback CONFIRM_TYPE_ATT_VERSION, custom value the operation)
 * after which the operation runs again; a detail (view) page, whose plug-ins take any box as the
 * rights box, moves on without it. A change bill instead stops and opens the version page
 * (wtbs_attfileversion, answered with the version's "id"), whose answer the change plug-in writes
 * through setChangEver ("back_changever"). Edit locks are rows of bos_datamutex.
 */
package kd.wtc.wtam.business.busitripmobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.TpApplyService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

/**
 * 移动端出差单业务类
 */
public final class MobBusiTripBusiness {

    private static final MobBusiTripBusiness INSTANCE = new MobBusiTripBusiness();

    private static final String PROJECT = "wtc-wtam-business";

    private static final String ENTRY = "entryentity";

    private MobBusiTripBusiness() {
    }

    public static MobBusiTripBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 回写选择的人员
     */
    public void setAttFileInfo(IFormView view, Map<String, Object> personInfo, boolean orgFollowAttFile) {
        if (personInfo == null || personInfo.get("id") == null) {
            return;
        }
        DynamicObject version = new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE)
                .loadSingle(Long.parseLong(String.valueOf(personInfo.get("id"))));
        if (version == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue("attfile", version.getLong("boid") != 0L ? version.getLong("boid") : version.getLong("id"));
        model.setValue("employee", version.get("employee"));
        model.setValue("attfilebasef7", version);
        if (orgFollowAttFile) {
            model.setValue("org", version.get("org"));
        }
    }

    /**
     * 清除考勤档案信息
     */
    public void cleanAttFileInfo(IDataModel model, boolean cleanOrg) {
        model.setValue("attfile", null);
        model.setValue("attfilebasef7", null);
        model.setValue("employee", null);
        if (cleanOrg) {
            model.setValue("org", null);
        }
    }

    /**
     * 控制头卡部分内容是否展示
     * The header of each card (its title and delete action) shows only when there is more than one
     * trip.
     */
    public void showEntryCardHeader(IFormView view) {
        CardEntry cardEntry = getCardEntry(view);
        int count = view.getModel().getEntryRowCount(ENTRY);
        for (int index = 0; index < count; index++) {
            cardEntry.setChildVisible(count > 1, index, "entryheadflex");
        }
    }

    /**
     * 作废、还原按钮显隐
     * A live row offers void unless it is the last live one; a voided row offers restore.
     */
    public void setMobOpLineVisable(IDataModel model, IFormView view) {
        CardEntry cardEntry = getCardEntry(view);
        DynamicObjectCollection entries = model.getEntryEntity(ENTRY);
        long live = entries.stream().filter(e -> !e.getBoolean("cancelstatus")).count();
        for (int index = 0; index < entries.size(); index++) {
            boolean cancelled = entries.get(index).getBoolean("cancelstatus");
            cardEntry.setChildVisible(!cancelled && live > 1, index, "mob_deleteentry");
            cardEntry.setChildVisible(cancelled, index, "revokecancelentry");
        }
    }

    /**
     * 保存、提交前必录校验
     */
    public void customMustInputVal(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        DynamicObject bill = model.getDataEntity(true);
        String error = mustInputError(bill);
        if (error != null) {
            view.showTipNotification(error);
            args.setCancel(true);
            return;
        }
        String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(view);
        if (!BillCommonService.getInstance().haveAttFileRight(bill.getLong("attfile.id"), appId, view.getEntityId(), "attfilebasef7")) {
            view.showConfirm(ResManager.loadKDString("权限变更", "MobBusiTripBusiness_10", PROJECT),
                    ResManager.loadKDString("你没有当前出差人在此单据上的操作权限。", "MobBusiTripBusiness_11", PROJECT),
                    MessageBoxOptions.OK, ConfirmTypes.Save, new ConfirmCallBackListener("CONFIRM_TYPE_ATT_RIGHT"), null, "");
            args.setCancel(true);
            return;
        }
        DynamicObject version = bill.getDynamicObject("attfilebasef7");
        DynamicObject current = AttFileQueryService.loadCurrent(bill.getLong("attfile.id"));
        if (version != null && current != null && current.getLong("id") != version.getLong("id")) {
            // 变更单打开版本选择页面，其回传的版本由变更插件写入
            if (bill.getBoolean("ischange")) {
                MobileFormShowParameter versionPage = new MobileFormShowParameter();
                versionPage.setFormId("wtbs_attfileversion");
                versionPage.setCustomParam("attFileBo", bill.getLong("attfile.id"));
                versionPage.setCloseCallBack(new CloseCallBack(
                        "kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobBusiChangeEditPlugin", "back_changever"));
                view.showForm(versionPage);
                args.setCancel(true);
                return;
            }
            model.setValue("attfilebasef7", current.getLong("id"));
            // 查看页面直接使用新版本（其确认框回调会跳转编辑页面）
            if (view.getFormShowParameter() instanceof BillShowParameter
                    && ((BillShowParameter) view.getFormShowParameter()).getBillStatus() == BillOperationStatus.VIEW) {
                return;
            }
            view.showConfirm(ResManager.loadKDString("考勤档案版本变更", "MobBusiTripBusiness_0", PROJECT),
                    ResManager.loadKDString("考勤档案已有新版本，单据已改用新版本。", "MobBusiTripBusiness_1", PROJECT),
                    MessageBoxOptions.OK, ConfirmTypes.Save, new ConfirmCallBackListener("CONFIRM_TYPE_ATT_VERSION"),
                    null, ((FormOperate) args.getSource()).getOperateKey());
            args.setCancel(true);
        }
    }

    private String mustInputError(DynamicObject bill) {
        if (bill.getDynamicObject("attfile") == null) {
            return ResManager.loadKDString("请选择出差人员。", "MobBusiTripBusiness_2", PROJECT);
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        if (entries.isEmpty()) {
            return kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper.entryMust();
        }
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            if (entry.getBoolean("cancelstatus")) {
                continue;
            }
            List<String> missing = new ArrayList<>(4);
            if (entry.get("busitriptype") == null) {
                missing.add(ResManager.loadKDString("出差类型", "MobBusiTripBusiness_3", PROJECT));
            }
            if (entry.get("startdate") == null || entry.get("enddate") == null) {
                missing.add(ResManager.loadKDString("出差时间", "MobBusiTripBusiness_4", PROJECT));
            }
            BustripEntityCheckService check = BustripEntityCheckService.createService(bill.getLong("attfile.id"),
                    ApplyBillCheckEnum.BUSTRIP, entry, false, null);
            if (entry.get("busitriptype") != null) {
                List<String> ruleFields = BusiTripBillUtil.setMustInpConvert(check.getMustInput());
                for (String field : ruleFields) {
                    Object value = entry.get(field);
                    if (value == null || value.toString().trim().isEmpty()) {
                        missing.add(fieldName(field));
                    }
                }
            }
            if (!missing.isEmpty()) {
                return ResManager.loadKDString("第{0}条出差信息请填写{1}。", "MobBusiTripBusiness_5", PROJECT,
                        index + 1, String.join("、", missing));
            }
            BillResponse period = check.checkStartDateAndEndDate();
            if (!period.isSuccess()) {
                return period.getMessage().get(0);
            }
        }
        return null;
    }

    private static String fieldName(String field) {
        switch (field) {
            case "tripresontex":
                return ResManager.loadKDString("出差原因", "MobBusiTripBusiness_6", PROJECT);
            case "traveltool":
                return ResManager.loadKDString("交通工具", "MobBusiTripBusiness_7", PROJECT);
            case "from":
                return ResManager.loadKDString("出发地", "MobBusiTripBusiness_8", PROJECT);
            default:
                return ResManager.loadKDString("目的地", "MobBusiTripBusiness_9", PROJECT);
        }
    }

    /**
     * 释放当前用户持有的编辑锁
     */
    public void releaseMutexIfIsCurrentUser(Long pkId, String entityId) {
        new HRBaseServiceHelper("bos_datamutex").deleteByFilter(new QFilter[]{new QFilter("entitykey", "=", entityId),
            new QFilter("dataobjid", "=", pkId), new QFilter("userid", "=", RequestContext.get().getCurrUserId())});
    }

    /**
     * 可选出差类型
     * Enabled trip types; under strict checks only those of the attendance file's plan.
     */
    public List<Map<String, String>> queryBusTripType(IFormView view, String entityId) {
        long attFileBoId = view.getModel().getDataEntity().getLong("attfile.id");
        boolean strict = BillCommonService.billCheckIsStrict();
        java.util.Set<Long> allowed = strict ? TpApplyService.getEnumTypeIdSet(attFileBoId, new UnifyBillApplyAttr(
                BillCommonService.getInstance().getAuthAppIdForFormPlugin(view), entityId)) : null;
        List<Map<String, String>> types = new ArrayList<>();
        for (DynamicObject type : new HRBaseServiceHelper(BustripEntityCheckService.ENTITY_TRAVEL_TYPE).loadDynamicObjectArray(new QFilter[0])) {
            if (!"0".equals(type.getString("enable")) && (allowed == null || allowed.contains(type.getLong("id")))) {
                types.add(option(type));
            }
        }
        return types;
    }

    /**
     * 可选交通工具
     */
    public List<Map<String, String>> queryTravelTool(IFormView view) {
        List<Map<String, String>> tools = new ArrayList<>();
        for (DynamicObject tool : new HRBaseServiceHelper("wtbd_traveltool").loadDynamicObjectArray(new QFilter[0])) {
            tools.add(option(tool));
        }
        return tools;
    }

    private static Map<String, String> option(DynamicObject row) {
        Map<String, String> option = new HashMap<>(4);
        option.put("id", row.getString("id"));
        option.put("number", row.getString("number"));
        option.put("name", row.getString("name"));
        return option;
    }

    /**
     * 回写出差类型
     */
    public void setType(IFormView view, Map<String, String> returnData) {
        setFocusRowValue(view, "busitriptype", returnData);
    }

    /**
     * 回写交通工具
     */
    public void setTravelTool(IFormView view, Map<String, String> returnData) {
        setFocusRowValue(view, "traveltool", returnData);
    }

    private void setFocusRowValue(IFormView view, String field, Map<String, String> returnData) {
        if (returnData != null && returnData.get("id") != null) {
            view.getModel().setValue(field, Long.parseLong(String.valueOf(returnData.get("id"))), getFocusRow(view));
        }
    }

    /**
     * 回写多时段选择的日期
     * The picker returns "startdate" and "enddate" ("yyyy-MM-dd", or "yyyy-MM-dd HH:mm" for a custom
     * time) and the option values "startmethod" and "endmethod".
     */
    public void setSelectDates(IFormView view, Map<String, String> returnData) {
        if (returnData == null) {
            return;
        }
        String startMethod = String.valueOf(returnData.get("startmethod"));
        String endMethod = String.valueOf(returnData.get("endmethod"));
        Date startDate = parse(String.valueOf(returnData.get("startdate")));
        Date endDate = parse(String.valueOf(returnData.get("enddate")));
        if (startDate == null || endDate == null) {
            return;
        }
        view.getPageCache().put("startmethod", startMethod);
        view.getPageCache().put("endmethod", endMethod);
        view.getPageCache().put("startdate", String.valueOf(startDate.getTime()));
        view.getPageCache().put("enddate", String.valueOf(endDate.getTime()));
        IDataModel model = view.getModel();
        int row = getFocusRow(view);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        model.setValue("startdatestr", MobBusiTripHelper.dateTransformation(format.format(startDate), startMethod), row);
        model.setValue("enddatestr", MobBusiTripHelper.dateTransformation(format.format(endDate), endMethod), row);
        model.setValue("startmethod", startMethod, row);
        model.setValue("endmethod", endMethod, row);
        model.setValue("startdate", startDate, row);
        model.setValue("enddate", endDate, row);
    }

    private static Date parse(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 时段选项的显示文本
     * The text a half-day option adds to a date; none for whole days or custom times.
     */
    public String getDateTypeStr(String method) {
        if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(method)) {
            return kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper.dayUp();
        }
        if (WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(method)) {
            return kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper.dayDown();
        }
        return "";
    }

    /**
     * 回写选择的考勤档案版本
     * The version page returns the picked attendance file version ("id"); the bill takes it, with its
     * file and employee.
     */
    public void setChangEver(IFormView view, Map<String, String> returnData) {
        if (returnData != null && returnData.get("id") != null) {
            view.getModel().setValue("attfilebasef7", Long.parseLong(String.valueOf(returnData.get("id"))));
        }
    }

    /**
     * 当前点击的分录行
     */
    public DynamicObject getEntryClickRowData(IFormView view) {
        return view.getModel().getEntryRowEntity(ENTRY, getFocusRow(view));
    }

    /**
     * 删除当前点击的分录行
     */
    public void deleteEntry(IFormView view) {
        view.getModel().deleteEntryRow(ENTRY, getFocusRow(view));
        showEntryCardHeader(view);
        BusiTripBillUtil.tripTotalTimeLineFeed(view.getModel().getDataEntity(true), view, "triptotaltimeflex", "apply");
    }

    private static int getFocusRow(IFormView view) {
        return getCardEntry(view).getEntryState().getFocusRow();
    }

    private static CardEntry getCardEntry(IFormView view) {
        String entityId = view.getEntityId();
        boolean original = "wtam_busitripbill".equals(entityId) || "wtam_busitripselfbill".equals(entityId);
        return view.getControl(original ? ENTRY : "entryentity1");
    }
}
