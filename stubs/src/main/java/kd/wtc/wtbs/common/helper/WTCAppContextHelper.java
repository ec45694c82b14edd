// Stand-in for the vendor's application context: the project parameters, kept as wtc_projectparam rows (number, value).
package kd.wtc.wtbs.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class WTCAppContextHelper {

    private WTCAppContextHelper() {
    }

    /** The project parameters as they are stored now. */
    public static Param getWTCParamWithProjectCompat() {
        return new Param();
    }

    /** Reads one project parameter row by its key. */
    public static final class Param {
        public int getIntValue(String key, int defaultValue) {
            DynamicObject row = new HRBaseServiceHelper("wtc_projectparam").queryOne("value", new QFilter("number", "=", key));
            return row == null || row.getString("value").trim().isEmpty() ? defaultValue : Integer.parseInt(row.getString("value").trim());
        }
    }
}
