/*
 * Server side of the "ensure" operation of the batch trip info dialog. The dialog's page puts the
 * serialized batch bill ("parentbillmodel") and the row it edits ("entryCurrentRowIndex", -1 when
 * it adds) into the operation's option. Each attendance file of the dialog is checked with the
 * dialog's trip against that bill and marked "checksuccess"; the files that fail are the errors of
 * the operation.
 */
package kd.wtc.wtam.opplugin.web.busitripbill.batch;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;

/**
 * 批量出差明细确认
 */
public class BatchBusiInfoEnsureOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        OperateOption option = getOption();
        DynamicObject parentBill = option.containsVariable("parentbillmodel")
                ? (DynamicObject) SerializationUtils.deSerializeFromBase64(option.getVariableValue("parentbillmodel")) : null;
        int editIndex = Integer.parseInt(option.getVariableValue("entryCurrentRowIndex", "-1"));
        for (DynamicObject info : e.getDataEntities()) {
            BatchBusiTripService.getInstance().checkBusiInfo(info, parentBill, editIndex, getOperationResult());
        }
    }
}
