/*
 * Drives the form for changing a batch business-trip bill. Opening a new change bill that has a
 * non-zero parent takes a "change" lock on the parent "wtam_batchbusitrip" record, and pageRelease
 * frees that lock again. After data binding, and after each change-type edit or entry operation,
 * it recomputes entry dates, the trip summary and which operation buttons show. Switching the
 * change type cancels or restores every entry at once. The cancelentry and uncancelentry row
 * operations pass the focused row index to the operation through its option, adjust that row, and
 * roll back the row's "isnottrip" flag when an uncancel fails.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtam.common.constants.batch.BatchBusiTripConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeEdit;

/**
 * @Description 出差批量变更表单
 */
public final class BatchBusiTripBillUpdateEdit  extends BatchBillTplChangeEdit implements BatchBusiTripConstants {

    /**
     * Used for filling dates, building summaries and refreshing apply times; loseEfficacy reaches
     * the service through getInstance instead.
     */
    private final BatchBusiTripService batchBusiTripService = WTCAppContextHelper.getBean(BatchBusiTripService.class);

    private static final Log LOG = LogFactory.getLog(BatchBusiTripBillUpdateEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter)  evt.getFormShowParameter();
        String parentId = (String)billShowParameter.getCustomParam("parent");
        // Locking applies only to new bills with a numeric, non-zero parent: "0" or an empty value
        // skips it, and a non-numeric string makes parseLong throw.
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus()) && WTCStringUtils.isNotEmpty(parentId) && Long.parseLong(parentId) != 0) {
            StringBuilder errMsg = new StringBuilder();
            // When requireMutex returns false it has written the reason into errMsg, and the form
            // open is cancelled with that text.
            boolean require = WTCBillViewUtils.requireMutex(parentId, "wtam_batchbusitrip", "change", errMsg);
            if (!require) {
                evt.setCancel(true);
                evt.setCancelMessage(errMsg.toString());
            }
        }
    }

    @Override
    public void pageRelease(EventObject evt) {
        super.pageRelease(evt);
        // Releases the same key (parent id, "wtam_batchbusitrip", "change") that preOpenForm
        // locked, but reads the parent id from the page cache rather than the show parameter.
        String parentId = getView().getPageCache().get("parent");
        if(WTCStringUtils.isNotEmpty(parentId) && Long.parseLong(parentId) != 0){
            DataMutex dataMutex = DataMutex.create();
            dataMutex.release(parentId, "wtam_batchbusitrip", "change");
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        loadHisBill();
        updateEntryDateInfo();
        batchBusiTripService.cacheEntryApplyTime(getView());
        BatchBillUnifyService.getInstance().setOpLineVisible(getView(), this.getModel());
        // Clears the dirty flag so that the values recomputed after binding do not count as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Keeps entry dates and the summary current whenever change-bill data is set through this
     * hook.
     */
    protected void setChangeBillOtherData() {
        updateEntryDateInfo();
    }

    private void updateEntryDateInfo() {
        // Fills the date info first so the summary is built from it, then repaints the entry grid
        // so the client sees both.
        batchBusiTripService.fillBusiEntryDateInfo(getView(), -1);
        batchBusiTripService.refreshBusiInfoSummary(getView());
        getView().updateView("entryentity");
    }

    /**
     * The empty body turns off the base class's entry splitting for this form.
     */
    @Override
    protected void splitEntryData() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String changeName = evt.getProperty().getName();
        // Only "changetype" is handled: entries are cancelled or restored first, then dates are
        // recomputed, and button visibility is set last because it depends on the new entry state.
        switch (changeName) {
            case "changetype":
                allEntryLoseEfficacy(evt);
                updateEntryDateInfo();
                BatchBillUnifyService.getInstance().setOpLineVisible(getView(), this.getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String opKey = source.getOperateKey();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        OperateOption option = source.getOption();
        // Runs for every operation key before the key-specific branches.
        BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(true), true, "entryentity");
        // Opens the change-record dialog modally for the focused entry, passing its id, this
        // entity name, the parent id and a batch flag.
        if ("changeddetail".equals(opKey)) {
            DynamicObject curEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wtbs_showchangedetail");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setCaption(ResManager.loadKDString("变更记录", "BatchBusiTripBillUpdateEdit_0", "wtc-wtam-formplugin", new Object[0]));
            showParameter.setCustomParam("entryid", curEntry.getLong("id"));
            showParameter.setCustomParam("entityName", "wtam_batchbusiupdate");
            showParameter.setCustomParam("parentid", this.getModel().getDataEntity(true).getLong("parent"));
            showParameter.setCustomParam("isbatch", true);
            getView().showForm(showParameter);
        } else if ("cancelentry".equals(opKey)) {
            // The row index travels to the operation as a string variable on its option.
            option.setVariableValue("entryCurrentRowIndex", String.valueOf(entryCurrentRowIndex));
        } else if ("uncancelentry".equals(opKey)) {
            // The row is restored and "isnottrip" is cleared before the operation runs;
            // afterDoOperation sets the flag back to true if the operation then fails.
            cancelLoseEfficacy(entryCurrentRowIndex);
            DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            if(focusEntry.getBoolean("isnottrip")){
                focusEntry.set("isnottrip", false);
            }
            option.setVariableValue("entryCurrentRowIndex", String.valueOf(entryCurrentRowIndex));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        // A missing result counts as a failure, just like an unsuccessful one.
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            if ("uncancelentry".equals(opKey)) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The flag is set back only when the current index points to an existing row, so a
                // row count that has changed since the operation cannot cause an out-of-range
                // access.
                if(entryCurrentRowIndex >= 0 && WTCCollections.isNotEmpty(this.getModel().getEntryEntity("entryentity")) && this.getModel().getEntryEntity(
                    "entryentity").size() > entryCurrentRowIndex){
                    DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
                    focusEntry.set("isnottrip", true);
                }
            }
            return;
        }

        updateEntryOpColum(opKey);
        BatchBillUnifyService.getInstance().setOpLineVisible(getView(), this.getModel());
        // History bills are reloaded only after these operations, which change the bill's status.
        if(StringUtils.equalsAny(opKey , "submit", "submiteffect",
            "unsubmit", "discard","delete")){
            loadHisBill();
        }
    }

    private void updateEntryOpColum(String opKey) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        // For cancelentry the row's apply time is restored first and the row is then marked as
        // lost.
        if ("cancelentry".equals(opKey)) {
            cancelLoseEfficacy(entryCurrentRowIndex);
            loseEfficacy(focusEntry, entryCurrentRowIndex);
        }
        if ("cancelentry".equals(opKey) || "uncancelentry".equals(opKey)) {
            updateEntryDateInfo();
        }
    }

    // change type "2" invalidates every entry, "1" restores every entry
    private void allEntryLoseEfficacy(PropertyChangedArgs evt) {
        // Acts only when the first change carries a String new value; any other value, such as
        // "3", leaves the entries as they are.
        boolean changeValue = evt.getChangeSet() != null && evt.getChangeSet().length > 0 && evt.getChangeSet()[0] != null && evt.getChangeSet()[0].getNewValue() instanceof String;
        if (changeValue && "2".equals(evt.getChangeSet()[0].getNewValue())) {
            for (int i = 0; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
                loseEfficacy(this.getModel().getEntryEntity("entryentity").get(i), i);
            }
        } else if (changeValue && "1".equals(evt.getChangeSet()[0].getNewValue())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for(int index = 0; index < entryEntity.size(); index++){
                // On restore each row's "isnottrip" is cleared through the model before its apply
                // time is refreshed.
                this.getModel().setValue("isnottrip", false, index);
                cancelLoseEfficacy(index);
            }
        }
    }

    private void loadHisBill(){
        BatchBillUnifyService.getInstance().loadHisBill(getView(), this.getModel().getDataEntity(true), "wtam_batchbusiupdate", false);
    }

    private void loseEfficacy(DynamicObject entry, Integer focusRowIndex) {
        BatchBusiTripService.getInstance().loseEfficacyEntry(this.getModel(), entry, focusRowIndex);
    }

    private void cancelLoseEfficacy(int focusRowIndex) {
        // Only the first sub-entry (index 0) of the row is used to refresh the apply time.
        int newSubEntryIndex = 0;
        DynamicObject newEntryDy = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(focusRowIndex);
        DynamicObject newSubEntry = newEntryDy.getDynamicObjectCollection("subentryentity").get(newSubEntryIndex);
        batchBusiTripService.refreshEntryApplyTime(getView(), newEntryDy, newSubEntry, focusRowIndex, newSubEntryIndex);
    }

}
