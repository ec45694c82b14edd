/*
 * Form plugin for the batch trip detail edit and batch change detail forms. Before save, submit or
 * submiteffect it validates the whole entity with checkDataRule and fills entry ids. Afterwards it
 * either refreshes the summary or opens a check-result form when the operation failed. The
 * "modifyentry" and "modifyentrychange" operations open the batch trip info form for the current
 * entry row. The row index is stored in the page cache, and closedCallBack later uses it to write
 * the returned object back into that same row. Before the form closes, beforeClosed clears
 * business-changed flags on every property outside a fixed name set. Deleting a row refreshes the
 * summary.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiPropertyHelper;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillCommonHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.business.bill.batchbill.BillPropertyHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * <p>
 * Description：批量出差编辑明细界面、批量变更明细界面
 */
public final class BatchBusiTripBillTplEdit extends HRCoreBaseBillEdit {

    private BatchBusiTripService batchBusiTripService;

    public BatchBusiTripBillTplEdit() {
        this.batchBusiTripService = WTCAppContextHelper.getBean(BatchBusiTripService.class);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Clears the dirty flag after binding so that values set during load do not count as
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            //保存
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // A failed rule check shows only the top error message and cancels the operation.
            BillResponse billResponse = BatchBusiTripService.getInstance().checkDataRule(dataEntity);
            if (!billResponse.isSuccess()) {
                this.getView().showTipNotification(billResponse.topErrMsg());
                args.setCancel(true);
            }
            // This runs whether or not the check above cancelled the operation.
            BatchBillCommonHelper.fillEntryId(getModel().getDataEntity(true));
        } else if ("discard".equals(operateKey)) {

        }
    }

    /**
     * 子单据id默认为零的，填充一个较大的id值
     */
    private void fillEntryId() {
        // Gives every entry row whose id is 0 a fresh id. For example, with rows having ids 0, 15
        // and 0, genLongIds(2) is called, and the two generated ids go to the first and third rows
        // in list order.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection busiInfoEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        List<DynamicObject> emptyEntryIds = busiInfoEntryColl.stream().filter(item -> item.getLong("id") == 0L)
                .collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(emptyEntryIds)) {
            long[] ids = ID.genLongIds(emptyEntryIds.size());
            for (int index = 0; index < emptyEntryIds.size(); index++) {
                DynamicObject busiInfoEntryDy = emptyEntryIds.get(index);
                busiInfoEntryDy.set("id", ids[index]);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            //是否全是警告信息
            boolean allWarnInfo = BillCommonService.getInstance().isAllWarnInfo(operationResult);
            // A null result, a successful result, or one carrying only warnings counts as success:
            // the summary is refreshed and the dirty flag is cleared, with no result form opened.
            if (operationResult == null || operationResult.isSuccess() || allWarnInfo) {
                //明细操作成功，刷新汇总信息
                batchBusiTripService.refreshBusiInfoSummary(this.getView());
                this.getModel().setDataChanged(false);
                return;
            }
            // Turns off the default message so that errors appear either in the check-result form
            // built from the entry row count or, when that builder returns null, through
            // showOperationResult.
            operationResult.setShowMessage(false);
            //保存提交等审核操作时，校验结束之后，需要打开校验结果界面，查看错误信息
            IDataModel model = getModel();
            int entryRowCount = model.getEntryRowCount("entryentity");
            Object source = afterDoOperationEventArgs.getSource();
            FormShowParameter showParameter = BatchBillUnifyService.getInstance()
                    .getBatchBillCheckResultForm(source, operationResult, this.getPageCache(), entryRowCount);
            if (showParameter == null) {
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showForm(showParameter);
            }

            //校验结束之后，刷新汇总信息
            batchBusiTripService.refreshBusiInfoSummary(this.getView());
        }

        // Both operation keys open the same edit page, and both use the "modifyentry" callback id,
        // so one closedCallBack branch handles detail edits and change edits alike.
        if (WTCStringUtils.equals(operateKey, "modifyentry")) {
            showEditPage();
        }

        if (WTCStringUtils.equals(operateKey, "modifyentrychange")) {
            showEditPage();
        }
    }

    /**
     * 显示编辑界面
     */
    private void showEditPage() {
        FormShowParameter batchBusiInfoForm = batchBusiTripService.getBatchBusiInfoForm(true);
        // 设置回调
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The row index is kept in the page cache because the close callback needs it to find the
        // target row. It is also passed to the child form, together with the whole data entity
        // serialized to Base64.
        this.getView().getPageCache().put("entryCurrentRowIndex", Integer.toString(entryCurrentRowIndex));
        batchBusiInfoForm.setCustomParam("entryCurrentRowIndex", entryCurrentRowIndex);
        batchBusiInfoForm.setCustomParam("sourcedataentity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity(true)));
        batchBusiInfoForm.setCloseCallBack(new CloseCallBack(this, "modifyentry"));
        this.getView().showForm(batchBusiInfoForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if (WTCStringUtils.equals(actionId, "modifyentry")) {
            //回填明细数据
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                DynamicObject batchBusiInfoDyn = (DynamicObject) returnData;
                IDataModel model = getModel();
                model.beginInit();

                //定位明细行
                String rowIndexStr = this.getView().getPageCache().get("entryCurrentRowIndex");
                // Defaults to -1 when no index was cached. Any negative index ends init and
                // returns without writing, which keeps beginInit and endInit paired.
                int entryCurrentRowIndex = -1;
                if (WTCStringUtils.isNotEmpty(rowIndexStr)) {
                    entryCurrentRowIndex = Integer.parseInt(rowIndexStr);
                }
                if (entryCurrentRowIndex < 0) {
                    //未定位到行
                    model.endInit();
                    return;
                }

                Map<String, String> billModelPropertyMap = BatchBusiPropertyHelper.getBillModelPropertyMap();
                BillPropertyHelper billPropertyHelper = new BillPropertyHelper(model, batchBusiInfoDyn);
                billPropertyHelper.setPropertyMap(billModelPropertyMap);
                // Writing targets the edited row only, whereas the add plugin's copy sets no write
                // index. The row index is then passed to every later service step in place of -1.
                billPropertyHelper.setWriteToIndex(entryCurrentRowIndex);

                //赋值
                billPropertyHelper.setModelDataValue();

                model.updateCache();

                // 处理子单据中生效日期-失效日期(明细数据+子单据新增行)
                batchBusiTripService.bridgeEfftcTimeToSubEntry(model, batchBusiInfoDyn, entryCurrentRowIndex);

                //处理子单据中的字段
                batchBusiTripService.fillBusiEntryInfo(this.getView(), entryCurrentRowIndex);

                //处理子单据中的日期字段,时间太长
                batchBusiTripService.fillBusiEntryDateInfo(this.getView(), entryCurrentRowIndex);

                // Change bills additionally update operation-line visibility and cache entry apply
                // times before the views are refreshed.
                if (getModel().getDataEntity().getBoolean("ischangebill")) {
                    BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), getModel());
                    batchBusiTripService.cacheEntryApplyTime(getView());
                }

                // The sub-entry grid is refreshed before the entry grid, and both run before
                // endInit; the summary is refreshed after endInit.
                this.getView().updateView("subentryentity");
                this.getView().updateView("entryentity");

                model.endInit();

                //明细修改了出差记录，刷新汇总信息
                batchBusiTripService.refreshBusiInfoSummary(this.getView());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        DynamicObject dy = this.getModel().getDataEntity(true);
        // Business-changed flags survive only for these property names, on the header and
        // recursively on entry rows. Changes to any other property are cleared before the form
        // closes.
        Set<String> checkChangeProps = Sets.newHashSet("attfilebasef7", "attfilebasef7_id", "busitriptypes", "startdate",
                "enddate", "unit", "applytime", "adminorg", "adminorg_id", "org", "org_id", "desc", "changetype", "entryentity");
        checkChange(dy, checkChangeProps);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        batchBusiTripService.refreshBusiInfoSummary(this.getView());
    }

    /**
     * 清除指定属性外的BizChange
     *
     * @param dy
     * @param checkChangeProps
     */
    private void checkChange(DynamicObject dy, Set<String> checkChangeProps) {
        // Walks every property of the object. For collection properties it clears the flag when
        // the name is not in the set, then recurses into each row with the same set. The general
        // name check that follows also applies to collections. For example, "entryentity" keeps
        // its flag and each row keeps "startdate", but a row property whose name is not listed is
        // cleared.
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        DataEntityState dataEntityState = dy.getDataEntityState();
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicCollectionProperty) {
                if (!checkChangeProps.contains(property.getName())) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                }
                DynamicObjectCollection entryColl = dy.getDynamicObjectCollection(property.getName());
                for (DynamicObject entryDy : entryColl) {
                    checkChange(entryDy, checkChangeProps);
                }
            }
            String name = property.getName();
            if (!checkChangeProps.contains(name)) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }


}
