// Stand-in for the vendor's attendance-confirmation helper: builds confirmation bills (wtam_attconfirmbill) from
// the value rows of a record's day (wtp_dailyvalue) or period (wtp_persumvalue), whose items are lasting base data
// (wtp_dailydetsource, wtp_persumsource), filters the employee's bill list, opens the result pages and narrows the
// message-template picker.
package kd.wtc.wtp.business.attconfirm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

public final class AttConfirmHelper {
    private static final AttConfirmHelper INSTANCE = new AttConfirmHelper();
    private static final String BILL = "wtam_attconfirmbill";

    public static AttConfirmHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One bill per record, with attconrecord and a row per item (attitem, attitem_id, value) as the value rows
     * hold them now. With save, each bill replaces the stored bill of its record.
     */
    public List<DynamicObject> genAttConfirmBillHisData(List<AttConfirmRecordModel> models, boolean save) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(BILL);
        List<DynamicObject> bills = new ArrayList<>();
        for (AttConfirmRecordModel model : models) {
            DynamicObject bill = save ? helper.loadDynamicObject(new QFilter("attconrecord", "=", model.getId())) : null;
            bill = bill == null ? helper.generateEmptyDynamicObject() : bill;
            bill.set("attconrecord", model.getId());
            bill.getDynamicObjectCollection("entryentity").clear();
            for (DynamicObject item : items(model)) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("attitem", item.get("attitem"));
                row.set("attitem_id", item.getLong("attitem"));
                row.set("value", item.getBigDecimal("value") == null ? "" : item.getBigDecimal("value").stripTrailingZeros().toPlainString());
            }
            if (save) {
                helper.saveOne(bill);
            }
            bills.add(bill);
        }
        return bills;
    }

    /** The value rows of a record: its file's days from start to end, or its per-person period. */
    public static List<DynamicObject> items(AttConfirmRecordModel model) {
        if (model.getType() == AttConRecordTypeEnum.BY_DATE) {
            return Arrays.asList(new HRBaseServiceHelper("wtp_dailyvalue").query("", new QFilter[] {
                new QFilter("attfile.id", "=", model.getAttFile()), new QFilter("owndate", ">=", model.getStartDate()),
                new QFilter("owndate", "<=", model.getEndDate())}, "owndate"));
        }
        return Arrays.asList(new HRBaseServiceHelper("wtp_persumvalue").query("",
                new QFilter[] {new QFilter("perattperiod", "=", model.getPerAttPeriod())}));
    }

    /** True when the record of the same file and day or period before this one was confirmed and then replaced. */
    public boolean checkLastRecordInvalidAndReconfirmed(AttConfirmRecordModel model) {
        DynamicObject current = new HRBaseServiceHelper("wtam_attconrecord").queryOne(model.getId());
        QFilter same = model.getType() == AttConRecordTypeEnum.BY_DATE
                ? new QFilter("startdate", "=", model.getStartDate()).and(new QFilter("enddate", "=", model.getEndDate()))
                : new QFilter("perattperiod", "=", model.getPerAttPeriod());
        DynamicObject[] earlier = new HRBaseServiceHelper("wtam_attconrecord").query("", new QFilter[] {same,
            new QFilter("attfile.id", "=", model.getAttFile()), new QFilter("id", "!=", model.getId()),
            new QFilter("createtime", "<=", current.getDate("createtime"))}, "createtime desc, id desc");
        DynamicObject last = earlier.length == 0 ? null : earlier[0];
        return last != null && AttConfirmDataStatusEnum.INVALID.getCode().equals(last.getString("datastatus"))
                && last.getDate("confirmtime") != null;
    }

    /** The employee's list: bills of records the current user receives, in the statuses employees see. */
    public void searchSetFilter(SetFilterEvent event) {
        event.getQFilters().add(new QFilter("attconrecord.receiver", "=", RequestContext.get().getCurrUserId()));
        event.getQFilters().add(new QFilter("attconrecord.status", "in", Arrays.asList(AttConRecordStatusEnum.SEND.getCode(),
                AttConRecordStatusEnum.CONFIRM.getCode(), AttConRecordStatusEnum.NOT_CONFIRM.getCode())));
        event.getQFilters().add(new QFilter("attconrecord.datastatus", "in", Arrays.asList(
                AttConfirmDataStatusEnum.EFFECT.getCode(), AttConfirmDataStatusEnum.INVALID.getCode())));
    }

    /** Refuses the employee's list to a user who is no employee with an attendance file. */
    public void checkAttConListAuthAndShowTips(PreOpenFormEventArgs args) {
        Long employeeId = BillUnifyService.getEmployeeBoId();
        if (employeeId == null || !new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE).isExists(new QFilter("employee", "=", employeeId))) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("您没有考勤档案，无法查看考勤确认单。", "AttConfirmHelper_0", "wtc-wtp-business"));
        }
    }

    /** Opens formId as a modal page with the result as JSON in its AttConfirmRecordOpResult param. */
    public void genShowAttConfirmOpResult(AttConfirmRecordOpResult result, IFormPlugin plugin, IFormView view, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("AttConfirmRecordOpResult", JSON.toJSONString(result));
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /** The template picker lists only the templates of the chosen scene. */
    public void beforeF7Select(BeforeF7SelectEvent event, IDataModel model, IFormView view, String tplField,
            String sceneNumberPath, String sceneField) {
        if (tplField.equals(event.getProperty().getName()) && model.getValue(sceneField) != null) {
            event.addCustomQFilter(new QFilter("msgscenevalue.fbasedataid.number", "=", model.getDataEntity().getString(sceneNumberPath)));
        }
    }
}
