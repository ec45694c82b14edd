// Stand-in for the vendor's system-parameter lookup: reads the wtbs_billsysparam row from the store.
package kd.wtc.wtbs.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;

public final class SystemParamQueryUtil {

    /** Entity holding the bill system parameters; a run seeds at most one row. */
    public static final String ENTITY_BILL_SYS_PARAM = "wtbs_billsysparam";

    private SystemParamQueryUtil() {
    }

    /**
     * The parameters of the seeded row, or the defaults of BillSystemParam when none is seeded.
     */
    public static BillSystemParam getBillSystemParam() {
        BillSystemParam param = new BillSystemParam();
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_BILL_SYS_PARAM)
                .query("id,systemdes,anytype,singlestyle,pastdays,futuredays,dayhours,enddatecheck", new QFilter[0]);
        if (rows == null || rows.length == 0) {
            return param;
        }
        DynamicObject row = rows[0];
        param.setSystemdes(row.getString("systemdes"));
        param.setStrictCheck(!row.getBoolean("anytype"));
        param.setSingleStyle(row.getBoolean("singlestyle"));
        param.setStartDateCheck(!row.getBoolean("enddatecheck"));
        param.setPastDays(row.getInt("pastdays"));
        param.setFutureDays(row.getInt("futuredays"));
        BigDecimal dayHours = row.getBigDecimal("dayhours");
        if (dayHours != null && dayHours.signum() > 0) {
            param.setDayHours(dayHours);
        }
        return param;
    }

    /** The query range of the bill type, from its field of the seeded row; no limit when none is seeded. */
    public static BillSystemParamRange getBillSystemParamRange(BillSystemParamConfigEnum config) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_BILL_SYS_PARAM).query(config.getRangeField(), new QFilter[0]);
        return new BillSystemParamRange(rows == null || rows.length == 0 ? 0 : rows[0].getInt(config.getRangeField()));
    }
}
