// Stand-in for the vendor's base of per-bill checks: holds the check request and checks the attendance file.
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public abstract class BillEntityCheckService {

    protected static final String PROJECT = "wtc-wtbs-business";

    protected final long attFileBoId;
    protected final DynamicObject entryDy;
    protected final UnifyBillApplyAttr applyAttr;
    protected Boolean needCheckAttFileAuth;

    /**
     * checkEnum names the page the check runs for; the stand-in runs the same checks for each.
     */
    protected BillEntityCheckService(long attFileBoId, ApplyBillCheckEnum checkEnum, DynamicObject entryDy,
                                     UnifyBillApplyAttr applyAttr) {
        this.attFileBoId = attFileBoId;
        // Without an explicit row the row of the request's check context is checked.
        if (entryDy == null && applyAttr != null && applyAttr.getBillEntityCheckContext() != null) {
            this.entryDy = applyAttr.getBillEntityCheckContext().getEntryDy();
        } else {
            this.entryDy = entryDy;
        }
        this.applyAttr = applyAttr;
    }

    /**
     * Whether the file must be one the current user may apply for. The stand-in host permits
     * every file, so the flag is kept for callers but restricts nothing.
     */
    public void setNeedCheckAttFileAuth(Boolean needCheckAttFileAuth) {
        this.needCheckAttFileAuth = needCheckAttFileAuth;
    }

    /**
     * Fails when no file is chosen, the file does not exist, is not audited, is disabled, or its
     * validity ended before today.
     */
    public BillResponse checkAttfile() {
        if (attFileBoId == 0L) {
            return BillResponse.fail(ResManager.loadKDString("请选择考勤档案。", "BillEntityCheckService_0", PROJECT));
        }
        DynamicObject attFile = AttFileQueryService.loadCurrent(attFileBoId);
        if (attFile == null) {
            return BillResponse.fail(ResManager.loadKDString("考勤档案不存在。", "BillEntityCheckService_1", PROJECT));
        }
        String status = attFile.getString("status");
        if (status != null && !status.isEmpty() && !AttFileQueryService.STATUS_AUDITED.equals(status)) {
            return BillResponse.fail(ResManager.loadKDString("考勤档案未审核。", "BillEntityCheckService_2", PROJECT));
        }
        if (AttFileQueryService.ENABLE_OFF.equals(attFile.getString("enable"))) {
            return BillResponse.fail(ResManager.loadKDString("考勤档案已禁用。", "BillEntityCheckService_3", PROJECT));
        }
        Date end = attFile.getDate("enddate");
        if (end != null && end.before(WTCDateUtils.getDayStart(new Date()))) {
            return BillResponse.fail(ResManager.loadKDString("考勤档案已失效。", "BillEntityCheckService_4", PROJECT));
        }
        return BillResponse.success(attFile);
    }
}
