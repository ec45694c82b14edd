// Stand-in for the vendor's time-range control payload: event, arguments, timestamp.
package kd.wtc.wtbs.common.model.wtctimerange;

public class WtcTimeRangeModel {

    private String event;
    private WtcTimeRangeArgsModel args;
    private long timestamp;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public WtcTimeRangeArgsModel getArgs() {
        return args;
    }

    public void setArgs(WtcTimeRangeArgsModel args) {
        this.args = args;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
