// Stand-in for the vendor's one change of a bill row against the row it changes.
package kd.wtc.wtbs.common.model.bill;

public class BillEntryChgDetailVo {

    /** the changed field, or "entryentity" for a row added or removed as a whole */
    private final String field;
    private final String oldValue;
    private final String newValue;

    public BillEntryChgDetailVo(String field, String oldValue, String newValue) {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getField() {
        return field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
