/*
 * Backs the create and edit page of a business-trip change bill. When the page is opened from an
 * existing trip bill, the caller passes a "wtam_busitripbill" map that drives most of the flow:
 * preOpenForm locks that parent, afterCreateNewData copies its attachments, header and entry rows
 * into the new bill, and pageRelease frees the lock. Entry rows may be split into several rows
 * from archive-control data, either at creation or on bind. The view then embeds a list of the
 * bill and its chain of parent bills. Row cancel and restore operations and the "treatmethodgroup"
 * radio zero or recompute the requested trip time, each guarded by the storage checks in
 * BusiTripBillService.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlSplitData;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtbs.business.archctrl.split.VaTpArchiveControlCommonService;
import kd.wtc.wtbs.business.bill.BillChangeDetailService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillCheckService;
import kd.wtc.wtbs.common.archctrl.TpBillEntityProp;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillEntryChgDetailVo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;

/**
 * @Description : 因公出差变更单创建、修改界面插件
 */
public final class BusiTripChangeBillEdit extends HRDataBaseEdit {

    /**
     * Logger for parent ids that cannot be parsed and for the result of the refresh after a split.
     */
    private static final Log LOG = LogFactory.getLog(BusiTripChangeBillEdit.class);
    /**
     * Bound to the wtam_busibillchange entity; getIdList uses it to walk the chain of parent
     * bills.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtam_busibillchange");

    /**
     * Runs before the page opens. When a parent map was passed, it tries to lock the parent bill
     * under the "change" key so that only one change page works on it at a time. If the lock is
     * not granted, the open is cancelled and the message that requireMutex wrote into errMsg is
     * shown.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) billShowParameter.getCustomParam("wtam_busitripbill");
        if (map != null) {
            // The lock key is the string form of this id, and pageRelease releases exactly that
            // key with the same entity and "change" names.
            Long parentId = (Long) map.get("parent");
            StringBuilder errMsg = new StringBuilder();
            boolean require = WTCBillViewUtils.requireMutex(String.valueOf(parentId), "wtam_busitripbill", "change", errMsg);
            if (!require) {
                evt.setCancel(true);
                evt.setCancelMessage(errMsg.toString());
            }
        }
    }

    /**
     * 通过源数据id，复制附件到当前数据
     * @Param [parentId, applyType] 源单据id
     */
    private void copyAttachment(Long parentId , String applyType) {
        // Gives the new bill its primary key now, before any save, so the copied attachment
        // records can point at it through finterid; earlyBusiTrip later lists the bill by this
        // same id.
        Long pkValue = DB.genGlobalLongId();
        this.getModel().getDataEntity().set("id", pkValue);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        /* 源单据附件 */
        QFilter filter = new QFilter("finterid", "=", parentId.toString());
        DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
        // With nothing to copy the method stops here, but the new bill id set above is kept.
        if (originalAttachments == null || originalAttachments.length == 0) {
            return;
        }
        /* 拷贝附件 */
        DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
        for (int i = 0; i < originalAttachments.length; i++) {
            DynamicObject attachment = originalAttachments[i];
            DynamicObject newAttachment = helper.generateEmptyDynamicObject();
            // Each copy takes every field of the source and is then re-pointed at this form id and
            // the new key, so the parent's own attachment records are left as they were.
            HRDynamicObjectUtils.copy(attachment, newAttachment);
            newAttachment.set("fbilltype", this.getView().getFormShowParameter().getFormId());
            newAttachment.set("finterid", pkValue);
            attachments[i] = newAttachment;
        }
        // The copies are saved at once, not together with the bill.
        helper.save(attachments);
    }

    /**
     * 获取通过出差申请传过来的数据
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Only a bill opened from a parent carries the map. A blank new bill skips the attachment
        // copy, and setReturnValue also returns at once for it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("wtam_busitripbill");

        if (map != null) {
            this.getModel().setValue("attfilebasef7", map.get("attfilebasef7"));
            Long parentId = (Long) map.get("parent");
            String applyType = (String) map.get("applytyperadio");
            // This runs before setReturnValue so the bill already has its id when the other fields
            // are filled.
            copyAttachment(parentId, applyType);
        }
        setReturnValue();

        // 申请单变更信息显示和对比更新
        BillCommonService billCommonService = new BillCommonService();
        // Builds the apply attributes from the app id resolved for this plugin, the entity id and
        // the attfilebasef7 field. The service then shows and updates the attendance-file change
        // information on the page.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService.getAuthAppIdForFormPlugin(this.getView()),
                this.getView().getEntityId(), "attfilebasef7");
        billCommonService.showAttFileChangeInfoAndUpdate(this.getView(), this.getView().getModel(), unifyBillApplyAttr);
    }

    /**
     * 1.获取源数据，并存到缓存中
     * 2.重置不出差的单据状态值到模型
     */
    @Override
    public void afterLoadData(EventObject evt) {
        // Reopening a saved bill does not receive the parent map, so this method rebuilds it.
        // Later handlers that read "wtam_busitripbill", such as earlyBusiTrip and
        // setReturnValueForEdit, then find it there.
        super.afterLoadData(evt);
        DynamicObject dataEntity = getModel().getDataEntity();
        // Only bills whose billstatus is A, G or D get the map rebuilt from their stored parent
        // bill.
        if ("A".equals(dataEntity.getString("billstatus")) || "G".equals(dataEntity.getString("billstatus")) ||
                "D".equals(dataEntity.getString("billstatus"))) {
            DynamicObject parentDy = BusiTripBillService.getInstance().queryOne(dataEntity.getLong("parent"));
            Map<String, Object> returnMap = BusiTripBillService.getInstance().genOriginDataMap(parentDy);
            this.getView().getFormShowParameter().setCustomParam("wtam_busitripbill", returnMap);
            // Stores the changed show parameter, so the map is still present in later events of
            // this page.
            this.getView().cacheFormShowParameter();
        }
        // Derives the radio from the stored flag: an isnottrip value of true gives "1" and false
        // gives "0". propertyChanged reads "1" as not travelling.
        getModel().setValue("treatmethodgroup", dataEntity.getBoolean("isnottrip") ? "1" : "0");
        // The setValue above marks the model as changed. The flag is cleared so that opening a
        // saved bill does not count as an edit.
        getModel().setDataChanged(false);
    }

    /**
     * 绑定数据后，按需分割分录数据，并展示关联的出差单列表
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // needSplitEntryData decides from the bill's billstatus together with the page's bill
        // operation status whether rows must be split on this bind.
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus status = formShowParameter.getBillStatus();
        String billStatus = getModel().getDataEntity().getString("billstatus");
        // 满足分割条件时才进行数据分割
        if (VaTpArchiveControlCommonService.getInstance().needSplitEntryData(billStatus, status)) {
            // 分割数据
            splitEntryData();
        }
        // 缓存申请时长
        TripBillStyleService.cacheEntryApplyTime(this.getView());
        // 展示关联的出差单列表
        earlyBusiTrip();
        // Recomputes which row operations are shown from the rows as they now stand.
        BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // The embedded bill list is reloaded only after a successful save, submit, unsubmit,
        // submiteffect or discard. For example, a failed submit or any other key only refreshes
        // the row-operation visibility.
        super.afterDoOperation(evt);
        OperationResult opResult = evt.getOperationResult();
        String opKey = evt.getOperateKey();
        if (opResult == null || !opResult.isSuccess() || !StringUtils.equalsAny(opKey, new CharSequence[]{"save",
                "submit", "unsubmit", "submiteffect", "discard"})) {
            BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
            return;
        }
        earlyBusiTrip();
        BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch acts on the current row of entryentity before the operation itself runs.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Opens the modal change-record dialog for the current row. It passes the parent bill id,
        // the entry id and the entity name that the dialog uses to look up the changes.
        if (StringUtils.equals("changeddetail", operateKey)) {
            DynamicObject curEntry = getModel().getEntryRowEntity("entryentity",
                    getModel().getEntryCurrentRowIndex("entryentity"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wtbs_showchangedetail");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setCaption(ResManager.loadKDString("变更记录", "BusiTripChangeBillEdit_0", "wtc-wtam-formplugin"));
            showParameter.setCustomParam("parentid", getModel().getDataEntity().getLong("parent"));
            showParameter.setCustomParam("entryid", curEntry.getLong("id"));
            showParameter.setCustomParam("entityName", "wtam_busibillchange");
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("cancelentry", operateKey)) {
            // When checkEntryStorage returns true for the row, the operation is cancelled and the
            // row keeps its values. Otherwise the row is marked cancelled and its times are
            // zeroed.
            if (BusiTripBillService.getInstance().checkEntryStorage(this.getView(), getModel())) {
                args.setCancel(true);
                return;
            }
            setCanceledEntry();
        } else if (StringUtils.equals("revokecancelentry", operateKey)) {
            // Uses the same storage guard as cancelentry before the applied time is restored.
            if (BusiTripBillService.getInstance().checkEntryStorage(this.getView(), getModel())) {
                args.setCancel(true);
                return;
            }
            restoreApplyTime();
        }
    }

    /**
     * 恢复点击"取消该车次"前的申请时长
     */
    private void restoreApplyTime() {
        // Reverses setCanceledEntry for the current row. The service recomputes the row's applied
        // time from the bill and the row, and then the visibility and totals are refreshed.
        DynamicObject billDy = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRow = entryEntity.get(rowIndex);
        // 调整车次的"车次是否取消"字段值
        getModel().setValue("cancelstatus", false, rowIndex);
        BusiTripBillService.getInstance().refreshEntryApplyTime(this.getView(), this.getModel(), billDy, entryRow, rowIndex);
        BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
        BusiTripBillService.getInstance().setSumStr(this.getView(),getModel());
        // Redraws the grid so the recomputed row values are shown.
        this.getView().updateView("entryentity");
    }

    /**
     * 描述：时长转换
     *
     */
    private String tranApplyTime(String unit, BigDecimal tripTime) {
        // Appends a unit label to the number: unit "A" gets the day label, and any other unit,
        // null included, gets the hour label. For example, 1.5 with "A" gives "1.5天".
        String unitStr = "";
        if (HRStringUtils.equals("A", unit)) {
            unitStr = ResManager.loadKDString("天", "BusiTripInfoPlugin_1", "wtc-wtam-formplugin");
        } else {
            unitStr = ResManager.loadKDString("小时", "BusiTripInfoPlugin_2", "wtc-wtam-formplugin");
        }
        return tripTime + unitStr;
    }

    /**
     * Marks the current row as cancelled and zeroes its requested and effective time.
     */
    private void setCanceledEntry() {
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject currentRow = entryEntity.get(currentRowIndex);
        String unit;
        // Chooses the label by the same rule as tranApplyTime: "A" gives days and anything else
        // gives hours.
        if (HRStringUtils.equals(currentRow.getString("unit"), "A")) {
            unit = ResManager.loadKDString("天", "MobBusiChangeDetailPlugin_7", "wtc-wtam-formplugin");
        } else {
            unit = ResManager.loadKDString("小时", "MobBusiChangeDetailPlugin_8", "wtc-wtam-formplugin");
        }
        // 取消车次之后，申请时长设置为0
        currentRow.set("cancelstatus", true);
        currentRow.set("triptime", BigDecimal.ZERO);
        currentRow.set("efftctime", BigDecimal.ZERO);
        // The display text is the fixed "0.00" plus the label, for example "0.00小时", and is not
        // computed from the numbers.
        currentRow.set("strapplytime", "0.00" + unit);
        // The values above are written straight onto the row object, so the grid is redrawn here
        // to show them.
        this.getView().updateView("entryentity");
        BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
        // The totals are recomputed after the row has been zeroed, so this row adds nothing to
        // them.
        BusiTripBillService.getInstance().setSumStr(this.getView(),getModel());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the confirm that propertyChanged raises when switching to "not
        // travelling" while the rows differ from the parent.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "isrevokecancel":
                // On Yes the bill becomes "not travelling": the cancel state is reset, every row's
                // triptime is set to zero and the totals are redrawn.
                if (result == MessageBoxResult.Yes) {
                    getModel().setValue("isnottrip", true);
                    setReturnValueForEdit(true);
                    BusiTripBillService.getInstance().setSumStr(this.getView(),getModel());
                } else {
                    getModel().setValue("isnottrip", false);
                    getModel().setValue("treatmethodgroup", "0");
                }
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    public void propertyChanged(PropertyChangedArgs evt) {
        // An event with no change set is ignored.
        if (evt.getChangeSet() == null || evt.getChangeSet().length <= 0) {
            return;
        }

        String name = evt.getProperty().getName();
        // 出差处理方式群组
        if (HRStringUtils.equals(name, "treatmethodgroup")) {
            // 监听出差处理方式群组，若变更为“不出差”，弹提示框，“是”表示确认取消，清空车次申请时长
            boolean isInvalidRadio = HRObjectUtils.equals("1", evt.getChangeSet()[0].getNewValue());
            boolean isNotTrip = getModel().getDataEntity().getBoolean("isnottrip");

            // This branch covers switching to "not travelling" while the bill is still marked as
            // travelling.
            if (isInvalidRadio && !isNotTrip) {
                // 校验车次是否存在台账落库
                boolean isExistStorage = BusiTripBillService.getInstance().checkAllEntryStorage(this.getView(),
                        this.getModel());
                // If any row is already stored, the switch is undone. The radio reset re-enters
                // this method with "0" and then passes through both branches without effect.
                if (isExistStorage) {
                    getModel().setValue("isnottrip", false);
                    getModel().setValue("treatmethodgroup", "0");
                    return;
                }
                // Switching clears the operation records. The user is asked first only when the
                // rows differ from the parent bill; the answer is handled in confirmCallBack.
                if (isHaveChange()) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isrevokecancel",
                            this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("更改变更处理方式，会清空操作记录，是否继续", "VaUpdateBillEdit_01",
                                    "wtc-wtabm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                } else {
                    getModel().setValue("isnottrip", true);
                    setReturnValueForEdit(true);
                    BusiTripBillService.getInstance().setSumStr(this.getView(),getModel());
                }
            } else if (!isInvalidRadio && isNotTrip) {
                getModel().setValue("isnottrip", false);
                setReturnValueForEdit(false);
                BusiTripBillService.getInstance().setSumStr(this.getView(),getModel());
            }
            // Runs after any change of the radio, whichever branch was taken.
            BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(), true, "entryentity");
            BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
        }
        BusiTripBillService.getInstance().setOpLineVisable(getModel(),getView());
    }

    /**
     * 提前出差
     */
    private void earlyBusiTrip() {
        // Shows, inside the "trip" container, a list of this bill and every bill it was derived
        // from.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // ADDNEW状态下，先取传递过来的值
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("wtam_busitripbill");
        long parentId;
        // A new bill takes its parent id from the passed map. Edit, view and other states read the
        // bill's own parent field.
        if (OperationStatus.ADDNEW == status && map != null) {
            parentId = (Long) map.get("parent");
        } else {
            // EDIT、VIEW等状态下取当前单据的值
            parentId = this.getView().getModel().getDataEntity().getLong("parent");
        }
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        List<Long> list = new ArrayList<>();
        // 将当前单据ID加入
        list.add((Long) this.getModel().getDataEntity().getPkValue());
        // 使用递归将各级源单据ID加入到要显示的单据集合中
        this.getIdList(list, parentId);
        QFilter filter = new QFilter("id", "in", list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setBillFormId(formShowParameter.getFormId());
        lsp.setCustomParam("billno", this.getModel().getDataEntity().getString("billno"));
        lsp.setCustomParam("wtcbill_hasright", formShowParameter.getCustomParam("wtcbill_hasright"));
        // The list is opened with its rights flag set, and the caller's wtcbill_hasright value is
        // passed along.
        lsp.setHasRight(true);
        lsp.setFormId("wtbs_rimlesslist");
        lsp.getOpenStyle().setTargetKey("trip");
        // The close callback has no action id, so closing the list reaches this plugin without a
        // named action.
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        this.getView().showForm(lsp);
    }

    /**
     * 递归获取数据id集合
     *
     * @param list
     * @param parentId
     */
    private void getIdList(List<Long> list, Long parentId) {
        // Issues one query per level of the chain. Each id is added before its ischange flag is
        // tested, so the first bill that is not a change is still listed and ends the recursion.
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        // No bill stands under the id (a parent id of 0, say), so the chain ends here.
        if (parentDynamicObject == null) {
            return;
        }
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id);
        }
    }

    /**
     * 判断分录相对原单据有没有变化
     */
    private boolean isHaveChange() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtam_busibillchange");
        // 没有原单据时，无变化
        if (getModel().getDataEntity().getLong("parent") == 0) {
            return false;
        }
        // 原单据的分录
        DynamicObjectCollection preEntryEntity = serviceHelper.loadSingle(getModel().getDataEntity().getLong("parent"))
                .getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<String> extFields = BillCommonService.getInstance().getExtFields(this.getView());
        Map<Long, List<BillEntryChgDetailVo>> changeDetails =
                BillChangeDetailService.getBusiBillEntryChgDetailVos(preEntryEntity, entryEntity, extFields);

        // Returns true as soon as any row has at least one difference. For example, {101: [], 102:
        // [d]} gives true.
        for (List<BillEntryChgDetailVo> list : changeDetails.values()) {
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当修改出差处理方式触发更改后填充返回值
     */
    private void setReturnValueForEdit(boolean isNotTrip) {
        // parentId stays 0 when there is no map or its "parent" cannot be parsed. String.valueOf
        // accepts either a Long or a numeric string, while a null value becomes "null", fails to
        // parse and only logs a warning.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long parentId = 0L;
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("wtam_busitripbill");
        if (map != null) {
            try {
                parentId = Long.parseLong(String.valueOf(map.get("parent")));
            } catch (Exception e) {
                LOG.warn("BusiTripChangeBillEdit.setReturnValue.getParentPkIdError:{}", e.getMessage());
            }
        }
        // 重置取消状态、取消该车次、取消原因为初始化状态
        BusiTripBillService.getInstance().resetCancelStateAfterBillStateChange(this.getView(), parentId);
        // 选择不出差，设置车次的申请时长为0
        if (isNotTrip) {
            // Writes zero straight onto each row's triptime in the full data entity.
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entry -> entry.set("triptime", BigDecimal.ZERO));
        } else {
            // 选择出差，重新计算申请时长和各车次的起始日期显示值
            BusiTripBillService.getInstance().refreshApplyTimeAndDateDisplayStr(this.getView(), this.getModel());
        }
    }

    /**
     * Fills a new bill from the parent map: header fields first, then one new entry row per JSON
     * element, each copied field by field.
     */
    private void setReturnValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("wtam_busitripbill");
        if (null == map) {
            return;
        }
        long parentId = 0L;
        DynamicObject parentDy;
        try {
            // The parent is loaded from this page's own entity. If the parse or the load fails,
            // parentDy stays null and only the map values are copied.
            parentId = Long.parseLong(String.valueOf(map.get("parent")));
            parentDy = HRBaseServiceHelper.create(this.getView().getEntityId())
                    .loadDynamicObject(new QFilter("id", "=", parentId));
        } catch (Exception e) {
            LOG.warn("BusiTripChangeBillEdit.setReturnValue.getParentPkIdError:{}", e.getMessage());
            parentDy = null;
        }

        getModel().setValue("employee", map.get("employee"));
        getModel().setValue("attfile", map.get("attfile"));
        getModel().setValue("attfilebasef7", map.get("attfilebasef7"));
        getModel().setValue("parent", map.get("parent"));
        getModel().setValue("originalid", map.get("originalid"));
        // 判断申请方式
        boolean selfApply = BillApplyTypeEnum.SELF.getCode().equals(getModel().getValue("applytyperadio"));
        if (selfApply) {
            getModel().setValue("billstyle", map.get("billstyle"));
        }
        getModel().setValue("org", map.get("org"));
        // setValue uses i as the row index, which matches the row just created only while the grid
        // starts empty, as it does for a new bill.
        JSONArray entrys = (JSONArray) map.get("entryentity");
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject jsonObject = entrys.getJSONObject(i);
            getModel().createNewEntryRow("entryentity");
            // Base-data fields are set by the id read from their JSON objects. "to" and "from"
            // fall back to null when they are absent.
            getModel().setValue("busitriptype", jsonObject.getJSONObject("busitriptype").getLong("id"), i);
            JSONObject to = jsonObject.getJSONObject("to");
            JSONObject from = jsonObject.getJSONObject("from");
            getModel().setValue("to", to != null ? to.getLong("id") : null, i);
            getModel().setValue("from", from != null ? from.getLong("id") : null, i);
            getModel().setValue("startdate", jsonObject.getDate("startdate"), i);
            getModel().setValue("enddate", jsonObject.getDate("enddate"), i);
            getModel().setValue("owndate", jsonObject.getDate("owndate"), i);
            getModel().setValue("startdatestr", jsonObject.getString("startdatestr"), i);
            getModel().setValue("enddatestr", jsonObject.getString("enddatestr"), i);
            getModel().setValue("startmethod", jsonObject.getString("startmethod"), i);
            getModel().setValue("endmethod", jsonObject.getString("endmethod"), i);
            getModel().setValue("enclosuremode", jsonObject.getString("enclosuremode"), i);
            getModel().setValue("triptime", jsonObject.getBigDecimal("triptime"), i);
            getModel().setValue("efftctime", jsonObject.getBigDecimal("efftctime"), i);
            getModel().setValue("unit", jsonObject.getString("unit"), i);
            // Links each new row to the id of the source row it was copied from.
            getModel().setValue("entryparentid", jsonObject.getLong("id"), i);
            getModel().setValue("cancelstatus", jsonObject.getBoolean("cancelstatus"), i);
            JSONObject tool = jsonObject.getJSONObject("traveltool");
            // The travel tool is set by its masterid, and by 0 when the JSON has no tool.
            long toolId = tool != null ? tool.getLong("masterid") : 0L;
            getModel().setValue("traveltool", toolId, i);
            // The multilingual reason and applied-time text are written into the model's
            // OrmLocaleValue objects by the util.
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue("tripresontex", i);
            JSONObject reasonJson = jsonObject.getJSONObject("tripresontex");
            BusiTripBillUtil.setLangValue(reasonJson, ormLocaleValue);
            OrmLocaleValue strApplyTimeValue = (OrmLocaleValue) getModel().getValue("strapplytime", i);
            JSONObject strApplyTimeJson = jsonObject.getJSONObject("strapplytime");
            BusiTripBillUtil.setLangValue(strApplyTimeJson, strApplyTimeValue);

            // 复制非基础字段信息
            if (parentDy != null && parentDy.containsProperty("entryentity") && WTCCollections.isNotEmpty(parentDy.getDynamicObjectCollection("entryentity")) && parentDy.getDynamicObjectCollection("entryentity").size() > i) {
                DynamicObjectCollection entryEntity = parentDy.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection targetEntry = getModel().getEntryEntity("entryentity");
                if (WTCCollections.isNotEmpty(targetEntry) && targetEntry.size() > i) {
                    BillCommonService.writeInfo2Model(entryEntity.get(i), targetEntry.get(i));
                }
            }
        }
        // 新增时如果需要分割数据则进行数据拆分
        splitEntryData();
    }


    /**
     * 分割数据并重新计算影响日期之后的分录的日期影响值
     */
    private void splitEntryData() {
        // 获取实体数据
        DynamicObject billDy = getModel().getDataEntity(true);
        // 初始化传递参数
        Map<String, Object> paramMap = new HashMap<>(16);
        // The entity name and app id are passed to the split service in the parameter map.
        paramMap.put("entityId", billDy.getDataEntityType().getName());
        paramMap.put("appId", this.getView().getFormShowParameter().getAppId());
        // 分割数据
        List<ArchiveControlSplitData> splitDataList = VaTpArchiveControlCommonService.getInstance().getSplitDataListFormBill(billDy, -1,
                new TpBillEntityProp(), paramMap);
        // 重新计算日期后的分录行
        List<Integer> recalOwnDateRowIndexList = new ArrayList<>(10);

        // 分割后的数据信息插入单据中，暂不需要去掉原先分录的数据
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection("entryentity");
        // total is captured before the loop, so rows appended during the split are never visited
        // or split again.
        int total = entrys.size();

        for (int entryIndex = 0; entryIndex < total; entryIndex++) {
            DynamicObject entryRow = entrys.get(entryIndex);
            // 已分割分录独有标识，即dataIndex的值为该分录在总数据的index值
            long dataIndex = entryIndex;
            // Split pieces are matched to a row by dataIndex equal to the row's index. Zero or one
            // piece means the row needs no split.
            List<ArchiveControlSplitData> filterSplitDataList = splitDataList.stream().filter(data -> data.getDataIndex() == dataIndex).collect(Collectors.toList());
            if (filterSplitDataList.size() == 0 || filterSplitDataList.size() == 1) {
                continue;
            }
            // 该循环为了处理分割数据
            for (int splitDataIndex = 0; splitDataIndex < filterSplitDataList.size(); splitDataIndex++) {
                ArchiveControlSplitData splitData = filterSplitDataList.get(splitDataIndex);
                // 新分割行的索引index
                int newIndex = entryIndex;
                DynamicObject newEntryDy = entryRow;
                // Example: a row with three pieces keeps the first piece's dates and methods, and
                // two new rows with the other pieces are appended at the end. All three indexes
                // are recorded.
                if (0 == splitDataIndex) {
                    // 集合中的第一批数据，修改原先分录的时间区间
                    getModel().setValue("startdate", splitData.getStartDate(), newIndex);
                    getModel().setValue("enddate", splitData.getEndDate(), newIndex);
                    getModel().setValue("startmethod", splitData.getStartMethod(), newIndex);
                    getModel().setValue("endmethod", splitData.getEndMethod(), newIndex);
                } else {
                    // 将剩余的分割数据作为新分录插入
                    newIndex = getModel().createNewEntryRow("entryentity");
                    // 添加的数据中，除了需要更新的时间字段，其余字段不变
                    getModel().setValue("busitriptype", entryRow.get("busitriptype"), newIndex);
                    getModel().setValue("to", entryRow.get("to"), newIndex);
                    getModel().setValue("from", entryRow.get("from"), newIndex);
                    getModel().setValue("startdate", splitData.getStartDate(), newIndex);
                    getModel().setValue("enddate", splitData.getEndDate(), newIndex);
                    getModel().setValue("owndate", entryRow.get("owndate"), newIndex);
                    getModel().setValue("startmethod", splitData.getStartMethod(), newIndex);
                    getModel().setValue("endmethod", splitData.getEndMethod(), newIndex);
                    getModel().setValue("enclosuremode", entryRow.get("enclosuremode"), newIndex);
                    getModel().setValue("entryparentid", entryRow.get("entryparentid"), newIndex);
                    getModel().setValue("cancelstatus", entryRow.get("cancelstatus"), newIndex);
                    getModel().setValue("traveltool", entryRow.get("traveltool"), newIndex);
                    getModel().setValue("tripresontex", entryRow.get("tripresontex"), newIndex);
                    getModel().setValue("strapplytime", entryRow.get("strapplytime"), newIndex);
                    // Reads the new row back so writeInfo2Model can copy onto it the source row's
                    // remaining values.
                    newEntryDy = getModel().getEntryRowEntity("entryentity",newIndex);
                    // 非基础字段及当次操作的值，应该跟拆分前的保持一致
                    BillCommonService.writeInfo2Model(entryRow, newEntryDy);
                }
                recalOwnDateRowIndexList.add(newIndex);
            }
        }
        // 有分割数据时，单据切换为多行样式并刷新联动字段
        if (WTCCollections.isNotEmpty(recalOwnDateRowIndexList)) {
            // When any row was split, the bill switches to the multi-row style, and the linked
            // affected-date fields are checked and refreshed.
            getModel().setValue("billstyle", BillOpenStyleEnum.MULTI.getCode());

            DynamicObject billDyn = getModel().getDataEntity();
            // 校验并刷新影响日期联动字段
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), this.getView().getEntityId());
            BillCheckService tpBillCheckService = new BustripBillCheckService(ApplyBillCheckEnum.BUSTRIP,
                    UnifyBillEnum.TP, Collections.singletonList(billDyn), null, applyAttr);
            BillResponse billResponse = tpBillCheckService.refresh();
            // The refresh result is only logged. A failed refresh does not stop the page.
            LOG.info("splitEntryData, refresh response is success : {}，message：{}", billResponse.isSuccess(), billResponse.getMessage());
        }

        // 创建分割提示
        VaTpArchiveControlCommonService.getInstance().showEntryStorageInfo(this.getView(), splitDataList);
    }

    /**
     * 解决保存单据后，退出界面提示数据已修改的问题
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Clears the business-changed flag of isnottrip so that closing a saved bill does not
        // prompt about changes. This relies on the isnottrip property existing on the entity.
        super.beforeClosed(evt);
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity != null) {
            IDataEntityProperty fieldIsNotTrip = dataEntity.getDataEntityType().getProperties().get("isnottrip");
            dataEntity.getDataEntityState().setBizChanged(fieldIsNotTrip.getOrdinal(), false);
        }
    }

    /**
     * 页面关闭，释放数据锁
     * @param evt PageRelesaeEvent
     */
    @Override
    public void pageRelease(EventObject evt) {
        // Releases the lock taken in preOpenForm when the page is released. It uses the same
        // parent id string, the "wtam_busitripbill" entity and the "change" key.
        super.pageRelease(evt);
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("wtam_busitripbill");
        if (map != null) {
            DataMutex dataMutex = DataMutex.create();
            Long parentId = (Long) map.get("parent");
            dataMutex.release(parentId.toString(), "wtam_busitripbill", "change");
        }
    }
}
