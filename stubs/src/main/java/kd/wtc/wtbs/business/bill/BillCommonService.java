// Stand-in for the vendor's shared bill-page service: app id, row ids, extension-field copy, strict-check switch,
// the warning confirm of a list operation, the attendance-file version check of a change bill, and
// attendance-file data and checks for imported bills.
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import java.util.ArrayList;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();
    private static final String PROJECT = "wtc-wtbs-business";

    /**
     * Fields a trip row's callers always set themselves; writeInfo2Model never copies them, nor the
     * keys and entry collections.
     */
    private static final Set<String> TRIP_FIELDS = new HashSet<>(Arrays.asList(
            "id", "seq", "startdate", "enddate", "owndate", "startmethod", "endmethod", "startdatestr", "enddatestr",
            "strapplytime", "tripresontex", "busitriptype", "traveltool", "to", "from", "triptime", "efftctime",
            "unit", "entryparentid", "cancelstatus", "enclosuremode"));

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The app a page's operations are authorised under: the app of its show parameter, else the
     * prefix of its entity id before "_" (e.g. "wtam" for "wtam_busitripbill").
     */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        String entityId = view.getEntityId();
        if (entityId == null) {
            return null;
        }
        int cut = entityId.indexOf('_');
        return cut > 0 ? entityId.substring(0, cut) : entityId;
    }

    /**
     * True when the result carries messages and every one of them is a warning; false for null.
     */
    public boolean isAllWarnInfo(OperationResult result) {
        if (result == null || result.getAllErrorOrValidateInfo().isEmpty()) {
            return false;
        }
        return result.getAllErrorOrValidateInfo().stream().allMatch(i -> "Warning".equals(i.getLevel()));
    }

    /**
     * Gives rows of the entry new ids (from the id service) before the bill is saved, so rows can
     * be told apart and linked: only rows without an id when onlyEmpty is true, every row otherwise.
     */
    public void setModelId(DynamicObject bill, boolean onlyEmpty, String entryKey) {
        if (bill == null || !bill.containsProperty(entryKey)) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            if (!onlyEmpty || row.getLong("id") == 0L) {
                row.set("id", IDService.get().genLongId());
            }
        }
    }

    /**
     * Copies the extension fields of a trip row (every field of source that target has, other than
     * the trip fields, keys and entries) onto target.
     */
    public static void writeInfo2Model(DynamicObject source, DynamicObject target) {
        copyExtFields(source, target, target::set);
    }

    /** The same copy through the model, onto its entry row rowIndex (target). */
    public static void writeInfo2Model(DynamicObject source, DynamicObject target, IDataModel model, int rowIndex) {
        copyExtFields(source, target, (name, value) -> model.setValue(name, value, rowIndex));
    }

    private static void copyExtFields(DynamicObject source, DynamicObject target, BiConsumer<String, Object> write) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!TRIP_FIELDS.contains(name.toLowerCase()) && target.containsProperty(name)
                    && !(source.get(name) instanceof DynamicObjectCollection)) {
                write.accept(name, source.get(name));
            }
        }
    }

    /**
     * True when trip types are limited to those of the attendance file's plan (unless the system
     * parameter "anytype" is set).
     */
    public static boolean billCheckIsStrict() {
        return SystemParamQueryUtil.getBillSystemParam().isStrictCheck();
    }

    /** Callback id prefix of the warning confirm; the operation key follows it. */
    private static final String WARN_CONFIRM = "bill_warn_confirm:";

    /**
     * When the failed result holds warnings only, asks whether to go on anyway (the answer reaches every
     * plug-in of the page) and returns true; false when it holds an error or nothing.
     */
    public boolean showWarningConfirm(OperationResult result, BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (result.isSuccess() || infos.isEmpty()) {
            return false;
        }
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : infos) {
            if (!BillUnifyService.LEVEL_WARNING.equals(info.getLevel())) {
                return false;
            }
            message.append(info.getMessage()).append('\n');
        }
        message.append(ResManager.loadKDString("是否继续？", "BillCommonService_3", "wtc-wtbs-business"));
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        plugin.getView().showConfirm(message.toString(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(WARN_CONFIRM + opKey, plugin));
        return true;
    }

    /** On "go on" to a warning confirm, runs its operation again with warnings ignored. */
    public void confirmWarningCallBackAndDoOp(MessageBoxClosedEvent event, IFormView view) {
        String callBackId = event.getCallBackId();
        if (callBackId == null || !callBackId.startsWith(WARN_CONFIRM) || event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(BillUnifyService.IGNORE_WARN, "true");
        view.invokeOperation(callBackId.substring(WARN_CONFIRM.length()), option);
    }

    /**
     * When the attendance-file version the bill holds (in applyAttr's field) is no longer the file's current
     * version, the bill takes the current one and a tip says so.
     */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr applyAttr) {
        DynamicObject version = (DynamicObject) model.getValue(applyAttr.getAttFileField());
        if (version == null) {
            return;
        }
        DynamicObject current = AttFileQueryService.loadCurrent(AttFileQueryService.boidOf(version));
        if (current == null || current.getLong("id") == version.getLong("id")) {
            return;
        }
        model.setValue(applyAttr.getAttFileField(), current.getPkValue());
        view.showTipNotification(ResManager.loadKDString("考勤档案已变更，已更新为当前版本“{0}”。", "BillCommonService_4",
                "wtc-wtbs-business", current.getString("number")));
    }

    /** The extension fields of the page's trip rows: the row fields other than the trip fields. */
    public List<String> getExtFields(IFormView view) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (!TRIP_FIELDS.contains(property.getName().toLowerCase()) && !fields.contains(property.getName())) {
                    fields.add(property.getName());
                }
            }
        }
        return fields;
    }

    /**
     * Loads, for each imported bill of the entity, the file its "attfilebasef7" number names, into three maps
     * keyed by that number: the current version, the employee, and the file itself (the row whose id is the
     * boid). The stand-in host permits every file for every app, so appId narrows nothing.
     */
    public void initBillImportDataByHRImp(String appId, String entityId, List<ImportBillData> list,
                                          Map<String, DynamicObject> numberAndTop1,
                                          Map<String, DynamicObject> numberAndEmployee,
                                          Map<String, DynamicObject> numberAndAttFileBo) {
        HRBaseServiceHelper files = new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE);
        for (ImportBillData data : list) {
            JSONObject bill = data.getData().getJSONObject(entityId);
            JSONObject f7 = bill == null ? null : bill.getJSONObject("attfilebasef7");
            String number = f7 == null ? null : f7.getString("number");
            if (number == null || numberAndAttFileBo.containsKey(number)) {
                continue;
            }
            DynamicObject version = files.loadDynamicObject(new QFilter("number", "=", number));
            if (version == null) {
                continue;
            }
            long boid = AttFileQueryService.boidOf(version);
            DynamicObject current = AttFileQueryService.loadCurrent(boid);
            DynamicObject bo = files.loadSingle(boid);
            numberAndTop1.put(number, current);
            numberAndAttFileBo.put(number, bo != null ? bo : current);
            numberAndEmployee.put(number, current.getDynamicObject("employee"));
        }
    }

    /** Null when the file may take bills; else why not: it is not audited or it is disabled. */
    public String judgeAttFile(DynamicObject attFile, String billName) {
        String status = attFile.getString("status");
        if (status != null && !status.isEmpty() && !AttFileQueryService.STATUS_AUDITED.equals(status)) {
            return ResManager.loadKDString("考勤档案“{0}”未审核，不能申请{1}。", "BillCommonService_0", PROJECT,
                    attFile.getString("number"), billName);
        }
        if (AttFileQueryService.ENABLE_OFF.equals(attFile.getString("enable"))) {
            return ResManager.loadKDString("考勤档案“{0}”已禁用，不能申请{1}。", "BillCommonService_1", PROJECT,
                    attFile.getString("number"), billName);
        }
        return null;
    }

    /** Null when no org is given or the file belongs to it (org given by id or number); else the message. */
    public String checkAttFileByOrg(DynamicObject attFile, JSONObject org, BillTypeEnum billType) {
        if (org == null || org.isEmpty()) {
            return null;
        }
        long orgId = org.getLongValue("id");
        if (orgId == 0L) {
            DynamicObject row = new HRBaseServiceHelper("bos_org").loadDynamicObject(
                    new QFilter("number", "=", org.getString("number")));
            orgId = row == null ? 0L : row.getLong("id");
        }
        if (orgId == attFile.getLong("org")) {
            return null;
        }
        return ResManager.loadKDString("考勤档案“{0}”不属于所填组织，不能申请{1}。", "BillCommonService_2", PROJECT,
                attFile.getString("number"), billType.getBillName());
    }

    /** True when the page was opened from a workflow task (custom param "flagWorkFlow" true). */
    public boolean sourceWF(IFormView view) {
        Object flag = view.getFormShowParameter().getCustomParam("flagWorkFlow");
        return flag != null && DynamicObject.toBoolean(flag);
    }

    /** Shows the approval panel of a mobile bill page once the bill has been submitted (status other than A). */
    public void setMobWfsVisible(IFormView view, String key) {
        String status = view.getModel().getDataEntity().getString("billstatus");
        view.setVisible(!"A".equals(status), key);
    }

    /**
     * Which change page a bill opens: SELF for a self-applied bill ("0") of the current user's own
     * employee, OTHER otherwise.
     */
    public BillApplyTypeEnum billChangeOpenType(DynamicObject bill) {
        Long employeeId = BillUnifyService.getEmployeeBoId();
        boolean own = employeeId != null && employeeId == bill.getLong("employee.id");
        return own && BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio"))
                ? BillApplyTypeEnum.SELF : BillApplyTypeEnum.OTHER;
    }

    /** Whether the current user may still act on this attendance file: unless a run denied "attfile:<boid>". */
    public boolean haveAttFileRight(long boid, String appId, String entityId, String f7Field) {
        return RequestContext.get().isPermitted("attfile:" + boid);
    }
}
