// Stand-in for the vendor's time-range control arguments (a JSON bean exchanged with the control).
package kd.wtc.wtbs.common.model.wtctimerange;

import java.util.List;

public class WtcTimeRangeArgsModel {

    /** edit or view, see WtcTimeRangeTypeEnum */
    private String type;
    private int startMethod;
    private int endMethod;
    /** [start, end] as text */
    private List<String> date;
    /** option codes the trip type allows, comma separated; empty allows all */
    private String applyTimeType;
    /** minute step of the time picker */
    private int minuteStep;
    private String disableTip;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(int startMethod) {
        this.startMethod = startMethod;
    }

    public int getEndMethod() {
        return endMethod;
    }

    public void setEndMethod(int endMethod) {
        this.endMethod = endMethod;
    }

    public List<String> getDate() {
        return date;
    }

    public void setDate(List<String> date) {
        this.date = date;
    }

    public String getApplyTimeType() {
        return applyTimeType;
    }

    public void setApplyTimeType(String applyTimeType) {
        this.applyTimeType = applyTimeType;
    }

    public int getMinuteStep() {
        return minuteStep;
    }

    public void setMinuteStep(int minuteStep) {
        this.minuteStep = minuteStep;
    }

    public String getDisableTip() {
        return disableTip;
    }

    public void setDisableTip(String disableTip) {
        this.disableTip = disableTip;
    }

    /** the start and end the picker opens on */
    private java.util.Date defaultStartTime;
    private java.util.Date defaultEndTime;

    public java.util.Date getDefaultStartTime() {
        return defaultStartTime;
    }

    public void setDefaultStartTime(java.util.Date defaultStartTime) {
        this.defaultStartTime = defaultStartTime;
    }

    public java.util.Date getDefaultEndTime() {
        return defaultEndTime;
    }

    public void setDefaultEndTime(java.util.Date defaultEndTime) {
        this.defaultEndTime = defaultEndTime;
    }
}
