// Stand-in for the vendor's allowed query range of a bill type (from the system parameters).
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParamRange {

    /** the longest range in days a date filter may span; 0: no limit */
    private final int maxDays;

    public BillSystemParamRange(int maxDays) {
        this.maxDays = maxDays;
    }

    public int getMaxDays() {
        return maxDays;
    }
}
