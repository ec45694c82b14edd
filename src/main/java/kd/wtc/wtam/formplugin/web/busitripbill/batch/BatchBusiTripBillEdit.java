/*
 * Form plugin for the batch business trip add form. After binding it runs the service's entry-date
 * fill and summary refresh, then clears the dirty flag. The "addentry" operation is cancelled
 * until an administrative organization is chosen; otherwise it opens the batch trip info form with
 * an "addentry" close callback. When that form closes, closedCallBack reads a Base64-serialized
 * BatchBillCheckResult from this view's page cache under "busiReturnToParentData". addEntryRows
 * then writes the result's entry data into the model inside a beginInit/endInit pair, and the
 * cache key is removed afterwards.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiPropertyHelper;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtam.common.constants.batch.BatchBusiKDStringHelper;
import kd.wtc.wtam.common.constants.batch.BatchBusiTripConstants;
import kd.wtc.wtbs.business.bill.batchbill.BillPropertyHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * <p>
 * Description：批量出差新增界面
 *
 */
public final class BatchBusiTripBillEdit extends HRCoreBaseBillEdit implements BatchBusiTripConstants {

    /**
     * Looked up once from the application context in the constructor and shared by every event
     * handler of this plugin instance.
     */
    private BatchBusiTripService batchBusiTripService;

    public BatchBusiTripBillEdit() {
        batchBusiTripService = WTCAppContextHelper.getBean(BatchBusiTripService.class);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        //处理出差信息子单据
        batchBusiTripService.fillBusiEntryDateInfo(this.getView(), -1);
        this.getView().updateView("entryentity");

        batchBusiTripService.refreshBusiInfoSummary(this.getView());

        // Runs last so that values written by the fill and refresh steps during binding are not
        // treated as unsaved user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        //数据
        DynamicObject dataEntity = this.getModel().getDataEntity();

        if (WTCStringUtils.equals(operateKey, "addentry")) {
            // 校验用户行政组织是否存在（管理员异动人员所选取的组织）
            long adminOrgId = dataEntity.getLong("adminorg.id");
            // adminorg.id reads 0 when no organization is set; cancelling and returning here means
            // the add form is never opened.
            if (adminOrgId == 0L) {
                // 选择 管理行政组织
                this.getView().showTipNotification(BatchBusiKDStringHelper.chooseAdminOrg());
                args.setCancel(true);
                return;
            }

            showAddNewPage();
        }
    }

    /**
     * 显示添加界面
     */
    private void showAddNewPage() {
        FormShowParameter batchBusiInfoForm = batchBusiTripService.getBatchBusiInfoForm(false);
        //关闭回调
        batchBusiInfoForm.setCloseCallBack(new CloseCallBack(this,"addentry"));
        this.getView().showForm(batchBusiInfoForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // "addentry" only adds rows when every check passed; "ensure" adds whatever data is
        // returned. In both cases the cache key is cleared only after rows are added, so a result
        // that is not all-success under "addentry" stays cached. "modifyentry" does nothing here.
        if (WTCStringUtils.equals(actionId, "addentry")) {
            //出差批量界面回填的数据
            BatchBillCheckResult batchBillCheckResult = getBusiInfoReturnData();
            //回填
            if (batchBillCheckResult != null && batchBillCheckResult.isAllSuccess()) {
                addEntryRows((DynamicObject) batchBillCheckResult.getData());
                clearBusiInfoReturnDataCache();
            }
        } else if (WTCStringUtils.equals(actionId, "modifyentry")) {
        } else if ("ensure".equals(actionId)) {
            //出差批量界面回填的数据
            BatchBillCheckResult batchBillCheckResult = getBusiInfoReturnData();
            //回填
            if (batchBillCheckResult != null) {
                addEntryRows((DynamicObject) batchBillCheckResult.getData());
                clearBusiInfoReturnDataCache();
            }
        }
    }

    private void addEntryRows(DynamicObject batchBusiInfoDyn) {
        // The empty-collection return happens before beginInit, so the early exit never leaves the
        // model in init mode.
        if (batchBusiInfoDyn != null) {
            DynamicObjectCollection entryColl = batchBusiInfoDyn.getDynamicObjectCollection("entryentity");
            if (WTCCollections.isEmpty(entryColl)) {
                return;
            }
            IDataModel model = getModel();
            model.beginInit();

            // BillPropertyHelper copies the returned object's values into the model using the
            // shared property map. Unlike the detail edit plugin, no write index is set here.
            Map<String, String> billModelPropertyMap = BatchBusiPropertyHelper.getBillModelPropertyMap();
            BillPropertyHelper billPropertyHelper = new BillPropertyHelper(model, batchBusiInfoDyn);
            billPropertyHelper.setPropertyMap(billModelPropertyMap);
            //赋值
            billPropertyHelper.setModelDataValue();

            // Order matters: values are copied and the model cache updated before effective times
            // are bridged to sub-entries and entry fields and dates are filled. The view is
            // refreshed before endInit, and the summary only after it. Each service call gets -1
            // instead of a row index.
            model.updateCache();

            // 处理子单据中生效日期-失效日期(明细数据+子单据新增行)
            batchBusiTripService.bridgeEfftcTimeToSubEntry(model, batchBusiInfoDyn, -1);

            //处理子单据中的字段
            batchBusiTripService.fillBusiEntryInfo(this.getView(), -1);

            //处理子单据中的日期字段,时间太长
            batchBusiTripService.fillBusiEntryDateInfo(this.getView(), -1);

            this.getView().updateView("entryentity");
            model.endInit();

            //明细新增了出差记录，刷新汇总信息
            batchBusiTripService.refreshBusiInfoSummary(this.getView());
        }
    }

    /**
     * 获取出差页面返回数据
     *
     * @return 出差页面返回的校验结果，无缓存时为null
     */
    private BatchBillCheckResult getBusiInfoReturnData() {
        // 批量出差界面的返回数据
        IPageCache pageCache = this.getView().getPageCache();
        // A missing or empty string yields null, which both callback branches check before use.
        String dataStr = pageCache.get("busiReturnToParentData");
        if (HRStringUtils.isNotEmpty(dataStr)) {
            return (BatchBillCheckResult) SerializationUtils.deSerializeFromBase64(dataStr);
        }
        return null;
    }

    /**
     * 清空明细数据返回数据
     */
    private void clearBusiInfoReturnDataCache() {
        // Removes the key through the plugin's page cache, the same store getBusiInfoReturnData
        // reads through the view, so a later callback does not reuse stale data.
        this.getPageCache().remove("busiReturnToParentData");
    }
}
