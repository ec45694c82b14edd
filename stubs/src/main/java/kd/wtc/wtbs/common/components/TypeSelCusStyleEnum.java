// Stand-in for the vendor's mobile type-picker styles: the event name each picker page reports its choice under.
package kd.wtc.wtbs.common.components;

public enum TypeSelCusStyleEnum {
    BUSITRIP("busitrip"),
    BUSITRAVEL("busitravel");

    private final String event;

    TypeSelCusStyleEnum(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
