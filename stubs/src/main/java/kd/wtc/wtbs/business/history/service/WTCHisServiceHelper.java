// Stand-in for the vendor's history base-data helper: which base-data rows are valid.
package kd.wtc.wtbs.business.history.service;

import kd.bos.orm.query.QFilter;

public final class WTCHisServiceHelper {

    private WTCHisServiceHelper() {
    }

    /** A new filter of the enabled rows; callers may add to it. */
    public static QFilter statusValidQFilter() {
        return new QFilter("enable", "=", "1");
    }
}
