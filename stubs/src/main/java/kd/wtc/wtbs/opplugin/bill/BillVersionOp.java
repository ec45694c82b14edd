// Stand-in for the vendor's version upkeep of change-tracked bills on save and submit: the first bill of a
// chain is its own original, and a saved change bill becomes the newest version of its chain.
package kd.wtc.wtbs.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BillVersionOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", DB.genGlobalLongId());
            }
            if (bill.getLong("originalid") == 0L) {
                bill.set("originalid", bill.getPkValue());
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(bill.getDynamicObjectType().getName());
            DynamicObject parent = bill.getLong("parent") == 0L ? null : helper.loadSingle(bill.getLong("parent"));
            if (parent != null && parent.getBoolean("isnewbill")) {
                parent.set("isnewbill", false);
                helper.saveOne(parent);
            }
        }
    }
}
