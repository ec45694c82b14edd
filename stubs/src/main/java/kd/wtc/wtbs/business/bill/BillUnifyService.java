// Stand-in for the vendor's unified-bill helpers: the employee of the signed-in user, and list operations that
// run on each selected bill through the bill's own form.
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.util.Tuple;

public final class BillUnifyService {

    /** Locks the entry's rows (row rowIndex, or all for -1) while the bill's header flag field is set. */
    public static void setBillEntryStatus(kd.bos.form.IFormView view, String entryKey, String field, int rowIndex) {
        boolean lock = view.getModel().getDataEntity().getBoolean(field);
        if (rowIndex < 0) {
            view.setEnable(!lock, entryKey);
        } else {
            view.setEnable(!lock, rowIndex, entryKey);
        }
    }

    /** Employees; "userid" links an employee to the user who signs in. */
    public static final String ENTITY_EMPLOYEE = "hrpi_employee";

    private BillUnifyService() {
    }

    /**
     * The id of the employee whose "userid" is the current user, or null when there is none.
     */
    public static Long getEmployeeBoId() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] employees = new HRBaseServiceHelper(ENTITY_EMPLOYEE)
                .query("id,userid", new QFilter[]{new QFilter("userid", "=", userId)});
        if (employees == null || employees.length == 0) {
            return null;
        }
        return employees[0].getLong("id");
    }

    /** Option variable of an operation the user confirmed despite its warnings. */
    public static final String IGNORE_WARN = "ignorewarn";
    /** Level of a result message the user may confirm past. */
    public static final String LEVEL_WARNING = "Warning";

    /** The bill operations a list runs on each selected bill's form, with their success tips. */
    private static final Map<String, String> TARGET_OPS = new HashMap<>();

    static {
        TARGET_OPS.put("submit", "提交成功。");
        TARGET_OPS.put("submiteffect", "提交并生效成功。");
        TARGET_OPS.put("unsubmit", "撤销成功。");
        TARGET_OPS.put("discard", "废弃成功。");
    }

    /**
     * A list's bill operation (submit, submiteffect, unsubmit, discard) runs on each selected bill: the bill
     * opens in its form (the list's bill form), whose plug-ins check and run the operation there. Before a
     * submit, trips overlapping other saved bills of the same attendance file are warnings: then nothing runs
     * and the result fails with them, unless the option says to ignore warnings. Key false (nothing done) for
     * any other operation.
     */
    public static Tuple<Boolean, OperationResult> opTargetBillForm(BeforeDoOperationEventArgs args, ListView listView, Object extParams) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (!TARGET_OPS.containsKey(opKey)) {
            return Tuple.of(Boolean.FALSE, null);
        }
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : listView.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (opKey.startsWith("submit") && !"true".equals(operate.getOption().getVariableValue(IGNORE_WARN))) {
            for (Object pk : pks) {
                DynamicObject bill = new HRBaseServiceHelper(listView.getEntityId()).loadSingle(pk);
                for (String warning : overlapWarnings(bill, listView)) {
                    OperateErrorInfo info = new OperateErrorInfo(warning, pk);
                    info.setLevel(LEVEL_WARNING);
                    result.addErrorInfo(info);
                }
            }
            if (!result.getAllErrorInfo().isEmpty()) {
                result.setSuccess(false);
                return Tuple.of(Boolean.TRUE, result);
            }
        }
        for (Object pk : pks) {
            FormView page = Host.openBill(listView.getBillFormId(), pk);
            if (page == null || !page.isOpened()) {
                result.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString("数据已不存在，请刷新页面。", "BillUnifyService_1", "wtc-wtbs-business"), pk));
                continue;
            }
            int shown = page.getNotifications().size();
            OperationResult one = page.invokeOperation(opKey, operate.getOption());
            if (one.isSuccess()) {
                result.getSuccessPkIds().add(pk);
            } else {
                one.getAllErrorInfo().forEach(result::addErrorInfo);
                for (String note : page.getNotifications().subList(shown, page.getNotifications().size())) {
                    result.addErrorInfo(new OperateErrorInfo(note.substring(note.indexOf(':') + 1), pk));
                }
            }
            page.close();
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return Tuple.of(Boolean.TRUE, result);
    }

    private static List<String> overlapWarnings(DynamicObject bill, ListView listView) {
        List<String> warnings = new ArrayList<>();
        if (bill == null) {
            return warnings;
        }
        int index = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(null, listView.getEntityId());
            applyAttr.setBillEntityCheckContext(new UnifyBillEntityCheckContext(bill, row, index++, "entryentity"));
            BustripEntityCheckService check = new BustripEntityCheckService(bill.getLong("attfile"), UnifyBillEnum.TP,
                    ApplyBillCheckEnum.BUSTRIP, row, applyAttr, null);
            check.setFlagByBusTrip(true);
            BillResponse response = check.checkBaseSet();
            if (response.isSuccess()) {
                warnings.addAll(response.getMessage());
            }
        }
        return warnings;
    }

    /** The tip after the list operation succeeded; empty when the operation has none. */
    public static String getOpSuccessTip(String billFormId, String opKey) {
        String tip = TARGET_OPS.get(opKey);
        return tip == null ? "" : ResManager.loadKDString(tip, "BillUnifyService_" + opKey, "wtc-wtbs-business");
    }

    /**
     * The version ids of the employee's attendance files the current user may apply with: current,
     * audited and enabled versions valid today, of files not denied to the user, oldest start first
     * (so the last is the latest).
     */
    public static List<Long> getCurrUserAttFileTop1Ver(long employeeId, String appId, String entityId, String f7Field) {
        List<DynamicObject> files = new ArrayList<>();
        for (DynamicObject file : new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "=", employeeId)})) {
            DynamicObject current = AttFileQueryService.loadCurrent(AttFileQueryService.boidOf(file));
            if (current != null && current.getLong("id") == file.getLong("id")
                    && AttFileQueryService.STATUS_AUDITED.equals(file.getString("status"))
                    && !AttFileQueryService.ENABLE_OFF.equals(file.getString("enable"))
                    && AttFileQueryService.isValidOn(file, new Date())
                    && RequestContext.get().isPermitted("attfile:" + current.getLong("boid"))) {
                files.add(file);
            }
        }
        files.sort((a, b) -> Long.compare(a.getDate("startdate") == null ? 0L : a.getDate("startdate").getTime(),
                b.getDate("startdate") == null ? 0L : b.getDate("startdate").getTime()));
        List<Long> ids = new ArrayList<>(files.size());
        files.forEach(f -> ids.add(f.getLong("id")));
        return ids;
    }

    /** The tip when the employee has no attendance file to apply with. */
    public static String checkAttFileEmptyErrorMsg(long employeeId) {
        return ResManager.loadKDString("当前人员没有可用的考勤档案，请联系考勤管理员。", "BillUnifyService_0", "wtc-wtbs-business");
    }
}
