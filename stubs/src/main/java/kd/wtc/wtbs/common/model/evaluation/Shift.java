// Stand-in for the vendor's evaluated shift of one day: off or working, and the last segment's times.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;

public class Shift {

    private final boolean offNonPlan;
    private final Date lastShiftStartDate;
    private final Date lastShiftEndDate;
    private final String lastRefEndDay;

    public Shift(boolean offNonPlan, Date lastShiftStartDate, Date lastShiftEndDate, String lastRefEndDay) {
        this.offNonPlan = offNonPlan;
        this.lastShiftStartDate = lastShiftStartDate;
        this.lastShiftEndDate = lastShiftEndDate;
        this.lastRefEndDay = lastRefEndDay;
    }

    /** True for a rest day or a day without a planned shift. */
    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    /** Start of the last segment; only its time of day counts. */
    public Date getLastShiftStartDate() {
        return lastShiftStartDate;
    }

    /** End of the last segment; only its time of day counts. */
    public Date getLastShiftEndDate() {
        return lastShiftEndDate;
    }

    /** RefDateType code of the day the last segment ends on. */
    public String getLastRefEndDay() {
        return lastRefEndDay;
    }
}
