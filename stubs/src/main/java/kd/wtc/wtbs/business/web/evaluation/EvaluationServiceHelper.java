// Stand-in for the vendor's shift evaluation: reads the roster rows (wtbs_dutyshift) and their shifts (wtbd_shift).
package kd.wtc.wtbs.business.web.evaluation;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class EvaluationServiceHelper {

    /** Roster: one row per attendance file (boid, "attfile") and day ("rosterdate") naming its "shift". */
    public static final String ENTITY_ROSTER = "wtbs_dutyshift";
    /** Shifts: "starttime"/"endtime" as "HH:mm", "endrefday" a RefDateType code, "isoff" for a rest shift. */
    public static final String ENTITY_SHIFT = "wtbd_shift";

    private EvaluationServiceHelper() {
    }

    /**
     * The shifts of the files on the days from start to end (whole days). A roster row without a
     * shift, or with a rest shift, gives an off day.
     */
    public static DutyShiftResponse getDutyShiftsByAttFileBoId(List<Long> attFileBoIds, Date start, Date end) {
        DutyShiftResponse response = new DutyShiftResponse();
        if (attFileBoIds == null || attFileBoIds.isEmpty() || start == null || end == null) {
            return response;
        }
        QFilter filter = new QFilter("attfile", "in", attFileBoIds)
                .and(new QFilter("rosterdate", ">=", WTCDateUtils.getDayStart(start)))
                .and(new QFilter("rosterdate", "<", WTCDateUtils.getDayStart(WTCDateUtils.addDays(end, 1))));
        DynamicObject[] rosters = new HRBaseServiceHelper(ENTITY_ROSTER).query("id,attfile,rosterdate,shift", new QFilter[]{filter});
        HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper(ENTITY_SHIFT);
        for (DynamicObject roster : rosters) {
            long shiftId = roster.getLong("shift");
            DynamicObject shiftRow = shiftId == 0L ? null : shiftHelper.loadSingle(shiftId);
            Shift shift;
            if (shiftRow == null || shiftRow.getBoolean("isoff")) {
                shift = new Shift(true, null, null, RefDateType.CURRENTDAY.code);
            } else {
                String refDay = shiftRow.getString("endrefday");
                shift = new Shift(false, toTime(shiftRow.getString("starttime")), toTime(shiftRow.getString("endtime")),
                        refDay == null || refDay.isEmpty() ? RefDateType.CURRENTDAY.code : refDay);
            }
            response.putShift(roster.getLong("attfile"), roster.getDate("rosterdate"), shift);
        }
        return response;
    }

    private static Date toTime(String hhmm) {
        if (hhmm == null || hhmm.isEmpty()) {
            return null;
        }
        try {
            return WTCDateUtils.parseDate(hhmm, hhmm.length() > 5 ? "HH:mm:ss" : "HH:mm");
        } catch (ParseException e) {
            return null;
        }
    }
}
