/*
 * Server-side check of a batch trip bill's rows before it is submitted, or before one cancelled
 * row of a change bill is restored (the page puts that row's index, "entryCurrentRowIndex", into
 * the option). Each failing row is an error of the operation, keyed by the row's id.
 */
package kd.wtc.wtam.opplugin.web.busitripbill.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;

/**
 * 批量出差分录校验
 */
public class BatchBusiTripCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        int onlyRow = Integer.parseInt(getOption().getVariableValue("entryCurrentRowIndex", "-1"));
        for (DynamicObject bill : e.getDataEntities()) {
            BatchBusiTripService.getInstance().checkBusiEntries(bill, onlyRow, getOperationResult());
        }
    }
}
