/*
 * List plugin for batch business trip bills. After a failed submit or submiteffect, it loads the
 * currently selected bill by primary key, counts its "entryentity" rows, and opens the shared
 * batch check-result form sized to that count. It falls back to showOperationResult when no form
 * is returned. Success or warnings alone leave the default behaviour untouched.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * <p>
 * Description：批量出差单据提交、提交生效
 *
 */
public final class BatchBusiTripBillTplList extends HRCoreBaseBillList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (Lists.newArrayList("submit", "submiteffect").contains(operateKey)) {
            // 提交-生效
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            //是否全是警告信息
            boolean allWarnInfo = BillCommonService.getInstance().isAllWarnInfo(operationResult);
            if (allWarnInfo || operationResult.isSuccess()) {
                //操作成功或仅有警告信息，无需打开校验结果界面
                return;
            }

            // Suppresses the default message before the check-result form or the fallback result
            // display is chosen below.
            operationResult.setShowMessage(false);
            //保存提交等审核操作时，校验结束之后，需要打开校验结果界面，查看错误信息
            IListView listView = (IListView) this.getView();
            ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
            // Only the current selected row is used, and its primary key is taken as a Long and
            // used both as the query id and as the key into the returned map.
            long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            Map<Long, DynamicObject> batchBusiBillMap = BatchBusiTripHelper.INSTANCE.queryBatchBusiBillByIds(Lists.newArrayList(primaryKeyValue), null);
            DynamicObject dynamicObject = batchBusiBillMap.get(primaryKeyValue);
            // When the bill is not found in the query result, no form or result display is shown.
            if (dynamicObject != null) {
                DynamicObjectCollection busiEntryColl = dynamicObject.getDynamicObjectCollection("entryentity");
                int entryRowCount = busiEntryColl.size();
                Object opSource = afterDoOperationEventArgs.getSource();
                FormShowParameter showParameter = BatchBillUnifyService.getInstance()
                        .getBatchBillCheckResultForm(opSource, operationResult, this.getPageCache(), entryRowCount);
                if (showParameter == null) {
                    this.getView().showOperationResult(operationResult);
                } else {
                    this.getView().showForm(showParameter);
                }
            }
        }
    }
}
