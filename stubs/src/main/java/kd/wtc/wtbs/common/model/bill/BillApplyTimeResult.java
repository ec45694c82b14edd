// Stand-in for the vendor's applied-time result of one trip: time in the type's unit, time in the other unit, label.
package kd.wtc.wtbs.common.model.bill;

import java.math.BigDecimal;

public class BillApplyTimeResult {

    private final BigDecimal timeByUnit;
    private final BigDecimal otherTime;
    private final String unit;
    private final String desc;

    public BillApplyTimeResult(BigDecimal timeByUnit, BigDecimal otherTime, String unit, String desc) {
        this.timeByUnit = timeByUnit;
        this.otherTime = otherTime;
        this.unit = unit;
        this.desc = desc;
    }

    /** The applied time in the trip type's unit (days when the unit is "A", hours otherwise). */
    public BigDecimal getTimeByUnit() {
        return timeByUnit;
    }

    /** The applied time in the other unit. */
    public BigDecimal getOtherTime() {
        return otherTime;
    }

    public String getUnit() {
        return unit;
    }

    /** Display text, e.g. "1.50天". */
    public String getDesc() {
        return desc;
    }
}
