// Stand-in for the vendor's shift evaluation result: the shift of each attendance file on each day.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DutyShiftResponse {

    private final Map<String, Shift> shifts = new HashMap<>();

    public void putShift(long attFileBoId, Date day, Shift shift) {
        shifts.put(key(attFileBoId, day), shift);
    }

    /** The shift of the file on that day, empty when none was found. */
    public Optional<Shift> getCurrShiftHis(long attFileBoId, Date day) {
        return Optional.ofNullable(shifts.get(key(attFileBoId, day)));
    }

    private static String key(long attFileBoId, Date day) {
        return attFileBoId + "@" + WTCDateUtils.date2Str(day, "yyyy-MM-dd");
    }
}
