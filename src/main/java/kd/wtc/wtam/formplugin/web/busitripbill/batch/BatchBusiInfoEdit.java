/*
 * Drives the child form that adds or edits one business-trip detail entry of a batch bill shown in
 * a parent page. On bind it copies the organization, the change-bill flag and the date span and
 * count of the parent's other entries into this model. On "ensure" it checks the date rule, then
 * puts the serialized parent bill and the edited row index into the operation options. Afterwards
 * an edit returns the entity and closes, while an add writes a serialized check result into the
 * parent page cache and may open a result dialog there. The custom parameter entryCurrentRowIndex
 * decides edit versus add throughout.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.AbstractMap;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtam.business.busitrip.BusiTripInfoService;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiInfoService;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtam.common.constants.batch.BatchBusiInfoConstants;
import kd.wtc.wtam.common.constants.batch.BatchBusiKDStringHelper;
import kd.wtc.wtam.common.model.BusiInfoModel;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillCommonHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.applybill.service.TpApplyService;
import kd.wtc.wtbs.business.web.applybill.validation.utils.BillValidationUtils;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * Acts as the F7 listener for the attachment and trip-type fields, and takes its key constants
 * from BatchBusiInfoConstants.
 */
public final class BatchBusiInfoEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener,
        BatchBusiInfoConstants {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(BatchBusiInfoEdit.class);


    /**
     * 附件字段前缀
     */
    private static final String ATTFILE_PROP_PREFIX = "attfilebasef7.";

    private static final String ATTFILEF7 = "attfilebasef7";

    /**
     * Option variable that, when it holds "dateChange", marks an ensure run started by a date
     * edit: its errors are not shown and the form is not closed on success.
     */
    private static final String TRIGGER_FROM_KEY = "triggerFrom";
    private static final String TRIGGER_FROM_DATE_CHANGE = "dateChange";
    /**
     * Container that is hidden in edit and view status. The panel below is refreshed after the
     * time text is computed.
     */
    private static final String FIELD_ADV_CONTAINER = "advconap";
    private static final String FIELD_FLEX_PANEL = "flexpanelap3";

    /**
     * Obtained once per plugin instance from the application context.
     */
    private BatchBusiInfoService batchBusiInfoService = WTCAppContextHelper.getBean(BatchBusiInfoService.class);
    /**
     * Filled lazily by getParentPageView and reused on later calls.
     */
    private IFormView parentPageView = null;

    /**
     * Looks the parent page up by the parent page id in the show parameter and caches it. It
     * throws KDBizException instead of returning null, so every caller gets a view or an
     * exception.
     */
    private IFormView getParentPageView() {
        if (parentPageView == null) {
            parentPageView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        }
        if (parentPageView == null) {
            throw new KDBizException(BatchBusiKDStringHelper.parentPageViewErr());
        }
        return parentPageView;
    }
    
    /**
     * Each listener is attached only if its control exists on the form, so a layout without one of
     * the fields still opens.
     */
    @Override
    public void registerListener(EventObject event) {
        BasedataEdit attFileEdit = getControl("attfilef7");
        if (attFileEdit != null) {
            attFileEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit busiTripTypeEdit = getView().getControl("busitriptype");
        if (busiTripTypeEdit != null) {
            busiTripTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * In add status the time-range control gets a fresh edit model built from an empty
     * BusiInfoModel. Otherwise the form is filled by the service first, then the parent values are
     * synced, and only then is the time text computed from the resulting model.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        boolean addNew = OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus();
        if (addNew) {
            CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
            WtcTimeRangeModel wtcTimeRangeModel = BusiTripInfoService.initWtcTimeRangeModel(new BusiInfoModel(), WtcTimeRangeTypeEnum.EDIT);
            customControl.setData(wtcTimeRangeModel);
            getView().setVisible(Boolean.FALSE, "applytimetxt");
            // Runs after the control setup, so the parent organization and date bounds are present
            // before the user edits anything.
            syncMainToInfo();
        } else {
            // 修改/查看时，明细折叠，时间文本展示
            getView().setVisible(Boolean.FALSE, FIELD_ADV_CONTAINER);
            getView().setVisible(Boolean.TRUE, "applytimetxt");
            batchBusiInfoService.initEditBusiInfoForm(getView());
            syncMainToInfo();
            BatchBusiTripService.getInstance().setBusiTimeText(getModel());

            //申请时长
            getView().updateView(FIELD_FLEX_PANEL);
        }
    }

    /**
     * Copies header values from the parent bill into this model between beginInit and endInit, so
     * they are applied as initialization of the model. The date span deliberately skips the row
     * being edited, so it describes only the other entries.
     */
    private void syncMainToInfo() {
        IFormView parentView = getParentPageView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        DynamicObject parentDataEntity = parentModel.getDataEntity(true);
        //检查父单据模型是否存在字段adminorg
        if (!parentDataEntity.containsProperty("adminorg")) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("adminorg", parentDataEntity.get("adminorg"));
        model.setValue("org", parentDataEntity.get("org"));
        // Records whether the parent entity was loaded from the database rather than newly
        // created.
        model.setValue("isfromdb", parentDataEntity.getDataEntityState().getFromDatabase());
        model.setValue("ischangebill", parentModel.getValue("ischangebill"));
        // 最大和最小时间需要从父单据的其他行中计算
        DynamicObjectCollection busiInfoEntryColl = parentDataEntity.getDynamicObjectCollection("entryentity");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 修改子单据的时候，保存行号
        Object editIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
        int editIndex = -1;
        if (editIndexObj != null) {
            // A value that is not an integer throws NumberFormatException, and an index past the
            // parent's entry count fails on the get below.
            editIndex = Integer.parseInt(String.valueOf(editIndexObj));

            DynamicObject busiInfoEntryDy = busiInfoEntryColl.get(editIndex);
            DynamicObjectCollection subEntryEntityColl = busiInfoEntryDy.getDynamicObjectCollection("subentryentity");
            if (WTCCollections.isNotEmpty(subEntryEntityColl)) {
                // Both parentid and entryparentid take the entryparentid of the first sub-entry of
                // the edited row.
                model.setValue("parentid", subEntryEntityColl.get(0).get("entryparentid"));
                model.setValue("entryparentid", subEntryEntityColl.get(0).get("entryparentid"));
            }
        }
        // Example: three entries with sdate on the 5th, 2nd and 8th, with editIndex 1, give
        // minBusiDate the 5th, because the 2nd belongs to the skipped edited row. Each date is
        // passed through WTCDateUtils.getZeroDate before it is compared.
        Date maxBusiDate = null;
        Date minBusiDate = null;
        if (WTCCollections.isNotEmpty(busiInfoEntryColl)) {
            for (int index = 0; index < busiInfoEntryColl.size(); index++) {
                if (index == editIndex) {
                    continue;
                }
                DynamicObject busiInfoEntryDy = busiInfoEntryColl.get(index);
                Date startDate = busiInfoEntryDy.getDate("sdate");
                Date endDate = busiInfoEntryDy.getDate("edate");
                if (startDate != null) {
                    startDate = WTCDateUtils.getZeroDate(startDate);
                    if (minBusiDate == null) {
                        minBusiDate = startDate;
                    } else if (startDate.compareTo(minBusiDate) < 0) {
                        minBusiDate = startDate;
                    }
                }
                if (endDate != null) {
                    endDate = WTCDateUtils.getZeroDate(endDate);
                    if (maxBusiDate == null) {
                        maxBusiDate = endDate;
                    } else if (endDate.compareTo(maxBusiDate) > 0) {
                        maxBusiDate = endDate;
                    }
                }
            }
            // Both bounds stay null when no other row has the date, for example when the edited
            // row is the only entry.
            model.setValue("maxbusidate", maxBusiDate);
            model.setValue("minbusidate", minBusiDate);

            // Example: three entries while editing one gives 2; adding with three entries gives 3.
            // An empty collection leaves countbusientry unset.
            int totalEntrySize = busiInfoEntryColl.size();
            if (editIndex > -1) {
                totalEntrySize--;
            }
            model.setValue("countbusientry", totalEntrySize);
        }
        model.endInit();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Clearing the trip type shows "-" as the time text. In add status a new non-null type
        // causes no recalculation here; in other statuses the time is refreshed through the view.
        if ("busitriptype".equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                // 出差类型改变之后， 需要刷新下
                Object newValue = changeSet[0].getNewValue();
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (newValue == null) {
                    getModel().setValue("applytimetxt", "-");
                } else if (OperationStatus.ADDNEW != status) {
                    BatchBusiTripService.getInstance().refreshBusiTime(getView());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // "addentry" opens the attachment F7 picker by clicking it. The operation itself is not
        // cancelled.
        if (WTCStringUtils.equals(operateKey, "addentry")) {
            BasedataEdit control = (BasedataEdit) getControl("attfilef7");
            control.click();
        } else if (WTCStringUtils.equals(operateKey, "ensure")) {
            // A failed date rule always cancels "ensure". The tip is suppressed only when the
            // triggerFrom option equals "dateChange".
            BillResponse billResponse = batchBusiInfoService.checkDateRule(getModel());
            if (!billResponse.isSuccess()) {
                boolean showMsg = true;
                OperateOption option = source.getOption();
                if (option.containsVariable(TRIGGER_FROM_KEY)) {
                    // 由日期变更触发的时候，不展示错误消息，仅仅阻止保存即可
                    showMsg = !TRIGGER_FROM_DATE_CHANGE.equals(option.getVariableValue(TRIGGER_FROM_KEY));
                }
                if (showMsg) {
                    this.getView().showTipNotification(billResponse.topErrMsg());
                }
                args.setCancel(true);
                return;
            }
            OperateOption option = source.getOption();
            // Runs only after the date rule passes, so the parent snapshot and row index travel
            // with the operation.
            setEnsureOperation(option);
            if (LOG.isDebugEnabled()) {
                LOG.debug("BatchBusiInfoEdit.syncMainToInfo,adminorg:{}", getModel().getDataEntity().get("adminorg.id"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A row index of 0 or more means an existing entry is being edited; -1 means new entries
        // are being added.
        if (WTCStringUtils.equals(operateKey, "ensure")) {
            int editRowIndex = getEditRowIndex();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (editRowIndex >= 0) {
                Object source = afterDoOperationEventArgs.getSource();
                FormOperate formOperate = (FormOperate) source;
                OperateOption option = formOperate.getOption();
                handleEditBusiInfoCheckResult(operationResult, option);
            } else {
                handleAddBusiInfoCheckResult(operationResult);
            }
        }
    }


    /**
     * 修改的时候需要做的事情
     *
     * @param operationResult
     * @param option
     */
    private void handleEditBusiInfoCheckResult(OperationResult operationResult, OperateOption option) {
        if (operationResult.isSuccess()) {
            String triggerFrom = "";
            if (option.containsVariable(TRIGGER_FROM_KEY)) {
                triggerFrom = option.getVariableValue(TRIGGER_FROM_KEY);
            }
            if (!TRIGGER_FROM_DATE_CHANGE.equals(triggerFrom)) {
                getView().returnDataToParent(getModel().getDataEntity());
                getView().close();
            }
            return;
        }
        operationResult.setShowMessage(false);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (WTCCollections.isNotEmpty(allErrorOrValidateInfo)) {
            String message = allErrorOrValidateInfo.get(0).getMessage();
            getView().showTipNotification(message);
        }
        // 计算界面文本
        BatchBusiTripService.getInstance().setBusiTimeText(getModel());
    }

    /**
     * 新增的时候需要做的事情
     *
     * @param operationResult
     */
    private void handleAddBusiInfoCheckResult(OperationResult operationResult) {
        // 先都先不显示消息
        operationResult.setShowMessage(false);
        if (!operationResult.isSuccess()) {
            // 跳转到校验结果对话框
            int entryRowCount = getModel().getEntryRowCount("entryentity");

            // When the service reports that every row failed, it has already handled the display,
            // so nothing else is done.
            if (BatchBillUnifyService.getInstance().showCheckResultIfAllFail(operationResult, getView(), entryRowCount)) {
                return;
            }
            // The result form is built against the parent page cache. A null result means no
            // dialog, so the operation result is shown on this view instead.
            FormShowParameter showParameter = BatchBillUnifyService.getInstance()
                    .getBatchBillCheckResultForm(null, operationResult, this.getParentPageView().getPageCache(), entryRowCount);
            if (showParameter == null) {
                getView().showOperationResult(operationResult);
            } else {
                // The dialog opens on the parent page with a close callback keyed by "ensure"
                // under the BatchBusiTripBillEdit plugin name. The action is pushed to the parent
                // before only the successful rows are returned and this form closes.
                showParameter.setCloseCallBack(new CloseCallBack(BatchBusiTripBillEdit.class.getName(), "ensure"));
                showParameter.setShowTitle(false);
                this.getParentPageView().showForm(showParameter);
                getView().sendFormAction(this.getParentPageView());
                returnDataToParent(false);
                getView().close();
            }
        } else {
            //全部校验通过，直接退出
            returnDataToParent(true);
            getView().close();
        }

    }

    /**
     * Handles only the "attfilef7" action, which is the callback registered in beforeF7Select. The
     * helper applies the chosen attachments to this view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        getModel();
        if (WTCStringUtils.equals(actionId, "attfilef7")) {
            // 新增附件的关闭动作回调
            BatchBillUnifyService.batchBillAttFileF7CloseCallback(closedCallBackEvent, this.getView());
        }
    }

    /**
     * 如果有校验失败数据，删除失败数据后返回给父页面
     */
    private void returnDataToParent(boolean allSuccess) {
        IDataModel model = getModel();
        if (!allSuccess) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection attFileEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
            attFileEntryColl.removeIf(item -> !item.getBoolean("checksuccess"));
        }
        BatchBillCheckResult billCheckResult = new BatchBillCheckResult();
        billCheckResult.setAllSuccess(allSuccess);
        billCheckResult.setData(model.getDataEntity(true));
        IFormView parentPageView = getParentPageView();
        parentPageView.getPageCache().put("busiReturnToParentData", SerializationUtils.serializeToBase64(billCheckResult));
    }

    /**
     * For the attachment picker, the callback id "attfilef7" matches the one closedCallBack
     * checks. Each business id is limited by the batch admin-org lookup, and the pair names the
     * batch trip entity together with this view.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (WTCStringUtils.equals(key, "attfilef7")) {
            // 设置花名册附件的数据
            BatchBillCommonHelper.attFileBeforeF7Select(evt, new CloseCallBack(this, "attfilef7"), (bussinessId) ->
                    BatchBusiTripService.getInstance().getBatchBusiLimitAdminOrg(bussinessId),
                    new AbstractMap.SimpleEntry<>("wtam_batchbusitrip", getView()));
        } else if (WTCStringUtils.equals(key, "busitriptype")) {
            // 出差类型过滤
            handleBusiTypeF7(evt);
        }
    }

    /**
     * 处理过滤事件
     *
     * @param evt
     */
    private void handleBusiTypeF7(BeforeF7SelectEvent evt) {
        // 组织和通用的出差类型
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        QFilter filter = WTCHisServiceHelper.statusValidQFilter();
        DynamicObject orgDy = dataEntity.getDynamicObject("org");
        if (orgDy != null) {
            // 获取到了组织，就去做过滤
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_traveltype", orgDy.getLong("id"));
            // Added only when the base-data service returns an organization filter for
            // wtbd_traveltype.
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            List<QFilter> filters = Lists.newArrayListWithExpectedSize(2);
            filters.add(filter);

            DynamicObjectCollection busiInfoColl = dataEntity.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            if (WTCCollections.isNotEmpty(busiInfoColl) && OperationStatus.EDIT == formShowParameter.getStatus()) {
                long parentBillId = dataEntity.getLong("parentid");
                dataEntity.getLong("entryparentid");
                DynamicObject busiInfoDy = busiInfoColl.get(0);
                long attfileBoid = busiInfoDy.getLong("attfilebasef7.boid");
                DynamicObject parentBillDyn = null;
                String entityId = "wtam_busitripbill";
                if (parentBillId != 0L) {
                    parentBillDyn = HRBaseServiceHelper.create(entityId).loadSingle(parentBillId);
                }
                IFormView parentView = getParentPageView();
                if (parentView != null) {
                    entityId = parentView.getEntityId();
                }
                String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView());
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, entityId);
                applyAttr.setBillDys(WTCCollections.modifiableList());
                applyAttr.setEntityNumber(BillValidationUtils.getEntityNumber(getView(), true));
                applyAttr.setOpKey("save");
                Set<Long> enumTypeIdSet = TpApplyService.getEnumTypeIdSet(attfileBoid, applyAttr);
                filters.add(new QFilter("id", "in", enumTypeIdSet));
            }
            // The filters are appended to those already on the list parameter, and the results are
            // ordered by number.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
            showParameter.getListFilterParameter().setOrderBy("number");
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择考勤管理组织。", "BatchBusiInfoEdit_0", "wtc-wtam-formplugin", new Object[0]));
        }
    }

    /**
     * 设置传递给父单据的参数
     *
     * @param option
     */
    private void setEnsureOperation(OperateOption option) {
        DynamicObject dataEntity = getParentPageView().getModel().getDataEntity(true);
        option.setVariableValue("parentbillmodel", SerializationUtils.serializeToBase64(dataEntity));
        option.setVariableValue("entryCurrentRowIndex", String.valueOf(getEditRowIndex()));
    }


    /**
     * 当前编辑的明细行号， -1代表添加
     *
     * @return int
     */
    private int getEditRowIndex() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object editRowIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
        return editRowIndexObj == null ? -1 : Integer.parseInt(String.valueOf(editRowIndexObj));
    }

}
