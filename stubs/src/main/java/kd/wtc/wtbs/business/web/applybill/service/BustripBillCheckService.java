// Stand-in for the vendor's whole-bill trip service: refresh recomputes each row's own date and applied time.
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BustripBillCheckService extends BillCheckService {

    private static final String ENTRY_KEY = "entryentity";

    private final ApplyBillCheckEnum checkEnum;
    private final List<DynamicObject> bills;
    private final UnifyBillApplyAttr applyAttr;

    /**
     * billEnum and extParams name the bill kind and extra options; the stand-in handles trips only
     * and takes no options.
     */
    public BustripBillCheckService(ApplyBillCheckEnum checkEnum, UnifyBillEnum billEnum, List<DynamicObject> bills,
                                   Map<String, Object> extParams, UnifyBillApplyAttr applyAttr) {
        this.checkEnum = checkEnum;
        this.bills = bills == null ? new ArrayList<>() : bills;
        this.applyAttr = applyAttr;
    }

    /**
     * For every row with both dates and a trip type: runs the row's base check and, when it
     * passes, writes "owndate" (the start day), "triptime", "efftctime", "unit" and "strapplytime"
     * directly on the row. Fails with one message per failing row ("第n行：..."), after all rows
     * were tried.
     */
    @Override
    public BillResponse refresh() {
        BillResponse response = BillResponse.success();
        for (DynamicObject bill : bills) {
            String attFileField = applyAttr == null ? "attfile" : applyAttr.getAttFileField();
            long attFileBoId = bill.getLong(attFileField);
            int rowNo = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                rowNo++;
                if (row.get("startdate") == null || row.get("enddate") == null || row.get("busitriptype") == null) {
                    continue;
                }
                BustripEntityCheckService rowCheck = new BustripEntityCheckService(attFileBoId, UnifyBillEnum.TP, checkEnum,
                        row, applyAttr, null);
                BillResponse rowResponse = rowCheck.checkBaseSet();
                if (!rowResponse.isSuccess()) {
                    response.setSuccess(false);
                    response.addMessage(ResManager.loadKDString("第{0}行：{1}", "BustripBillCheckService_0",
                            "wtc-wtbs-business", rowNo, rowResponse.getMessage().get(0)));
                    continue;
                }
                BillApplyTimeResult result = rowResponse.getData();
                row.set("owndate", WTCDateUtils.getDayStart(row.getDate("startdate")));
                row.set("triptime", result.getTimeByUnit());
                row.set("efftctime", result.getOtherTime());
                row.set("unit", result.getUnit());
                row.set("strapplytime", result.getDesc());
            }
        }
        return response;
    }
}
