// Stand-in for the vendor's attendance-bill system parameters (one seeded wtbs_billsysparam row, or plain defaults).
package kd.wtc.wtbs.common.model.bill;

import java.math.BigDecimal;

public class BillSystemParam {

    /** "1": the policy panel shows the policies of every row's trip type; otherwise the last row's only */
    private String systemdes = "0";
    /** true: trip types are limited to those the attendance file's trip plan allows (the row stores the opposite, "anytype") */
    private boolean strictCheck = true;
    /** true: new trip bills open in the single-trip style */
    private boolean singleStyle;
    /** how many days back a trip may start (0: no limit) */
    private int pastDays;
    /** how many days ahead a trip may end (0: no limit) */
    private int futureDays;
    /** hours in one trip day, for converting days and hours */
    private BigDecimal dayHours = new BigDecimal(8);
    /** true: an imported bill's attendance file is matched on its trip start date, false: on its end date */
    private boolean startDateCheck = true;

    public String getSystemdes() {
        return systemdes;
    }

    public void setSystemdes(String systemdes) {
        this.systemdes = systemdes;
    }

    public boolean isStrictCheck() {
        return strictCheck;
    }

    public void setStrictCheck(boolean strictCheck) {
        this.strictCheck = strictCheck;
    }

    public boolean isSingleStyle() {
        return singleStyle;
    }

    public void setSingleStyle(boolean singleStyle) {
        this.singleStyle = singleStyle;
    }

    public int getPastDays() {
        return pastDays;
    }

    public void setPastDays(int pastDays) {
        this.pastDays = pastDays;
    }

    public int getFutureDays() {
        return futureDays;
    }

    public void setFutureDays(int futureDays) {
        this.futureDays = futureDays;
    }

    public BigDecimal getDayHours() {
        return dayHours;
    }

    public void setDayHours(BigDecimal dayHours) {
        this.dayHours = dayHours;
    }

    public boolean isStartDateCheck() {
        return startDateCheck;
    }

    public void setStartDateCheck(boolean startDateCheck) {
        this.startDateCheck = startDateCheck;
    }
}
