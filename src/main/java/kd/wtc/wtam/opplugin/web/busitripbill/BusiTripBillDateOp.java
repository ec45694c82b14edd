/*
 * Server-side upkeep of a trip bill's header dates on save and submit (web and mobile, original and
 * change pages): "sdate" and "edate" span the trip rows that are not cancelled (the earliest start,
 * the latest end), and a submit stamps "applydate". The change history shows these three.
 */
package kd.wtc.wtam.opplugin.web.busitripbill;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 出差单起止日期与提交日期
 */
public class BusiTripBillDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> !row.getBoolean("cancelstatus")).collect(Collectors.toList());
            bill.set("sdate", rows.stream().map(row -> row.getDate("startdate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null));
            bill.set("edate", rows.stream().map(row -> row.getDate("enddate")).filter(Objects::nonNull).max(Date::compareTo).orElse(null));
            if ("submit".equals(e.getOperationKey())) {
                bill.set("applydate", new Date());
            }
        }
    }
}
