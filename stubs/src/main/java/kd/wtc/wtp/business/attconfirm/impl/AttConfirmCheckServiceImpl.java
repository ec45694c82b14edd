// Stand-in for the vendor's checks of attendance-confirmation records against the store: a record that fails
// gets opStatus false and the reason as its msg; one that passes gets opStatus true and no msg.
package kd.wtc.wtp.business.attconfirm.impl;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;

public final class AttConfirmCheckServiceImpl {
    private static final AttConfirmCheckServiceImpl INSTANCE = new AttConfirmCheckServiceImpl();
    private static final String PROJECT = "wtc-wtp-business";

    public static AttConfirmCheckServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Fails a record whose receiver is not the current user; a record already refused keeps its reason. */
    public void checkReceiverIsEqualToCurrentUser(List<AttConfirmRecordModel> models) {
        check(true, models, m -> m.getReceiver() == null || m.getReceiver() != RequestContext.get().getCurrUserId(),
                ResManager.loadKDString("您不是该考勤确认单的接收人。", "AttConfirmCheckServiceImpl_0", PROJECT));
    }

    /** Fails a revoked record. */
    public void checkStatusIsRevoked(List<AttConfirmRecordModel> models, boolean onlyPassed) {
        check(onlyPassed, models, m -> m.getStatus() == AttConRecordStatusEnum.REVOKE,
                ResManager.loadKDString("该考勤确认单已撤销。", "AttConfirmCheckServiceImpl_1", PROJECT));
    }

    /** Fails a record whose attendance file is gone or disabled. */
    public void checkAttFileIsDiscard(List<AttConfirmRecordModel> models) {
        check(false, models, m -> {
            DynamicObject file = AttFileQueryService.loadCurrent(m.getAttFile() == null ? 0L : m.getAttFile());
            return file == null || AttFileQueryService.ENABLE_OFF.equals(file.getString("enable"));
        }, ResManager.loadKDString("考勤档案已作废。", "AttConfirmCheckServiceImpl_2", PROJECT));
    }

    /** Fails a by-period record whose per-person period is gone or no longer spans the record's dates. */
    public void checkPerAttPeriodIsValidByPeriod(List<AttConfirmRecordModel> models, boolean onlyPassed) {
        check(onlyPassed, models, m -> {
            if (m.getType() != AttConRecordTypeEnum.BY_PERIOD) {
                return false;
            }
            DynamicObject period = new HRBaseServiceHelper("wtp_perattperiod").queryOne(m.getPerAttPeriod());
            return period == null || !period.getDate("startdate").equals(m.getStartDate())
                    || !period.getDate("enddate").equals(m.getEndDate());
        }, ResManager.loadKDString("考勤期间已变更，该考勤确认单不再有效。", "AttConfirmCheckServiceImpl_3", PROJECT));
    }

    /** Fails a record that ends after its attendance file version's account is closed (the version's end date). */
    public void checkAccountToAfterEndDate(List<AttConfirmRecordModel> models, boolean onlyPassed) {
        check(onlyPassed, models, m -> {
            DynamicObject version = new HRBaseServiceHelper("wtp_attfilebase").queryOne(m.getAttFileVersion());
            return version == null || version.getDate("enddate") != null && version.getDate("enddate").before(m.getEndDate());
        }, ResManager.loadKDString("考勤档案的核算期间已结束。", "AttConfirmCheckServiceImpl_4", PROJECT));
    }

    /** With onlyPassed, a record that already failed keeps its first reason and is not checked again. */
    private static void check(boolean onlyPassed, List<AttConfirmRecordModel> models, Predicate<AttConfirmRecordModel> fails, String msg) {
        for (AttConfirmRecordModel model : models) {
            if (!(onlyPassed && Boolean.FALSE.equals(model.getOpStatus()))) {
                boolean ok = !fails.test(model);
                model.setOpStatus(ok);
                model.setMsg(ok ? null : msg);
            }
        }
    }
}
