/*
 * Queries of batch trip bills. Change bills share the table of the batch bills, so a query by id
 * finds either kind.
 */
package kd.wtc.wtam.business.busitrip.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量出差单查询
 */
public enum BatchBusiTripHelper {

    INSTANCE;

    /**
     * The bills with these ids, with their rows, by id; filter (may be null) narrows them further.
     */
    public Map<Long, DynamicObject> queryBatchBusiBillByIds(List<Long> ids, QFilter filter) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] bills = new HRBaseServiceHelper("wtam_batchbusitrip")
                .loadDynamicObjectArray(filter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, filter});
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        return billMap;
    }
}
