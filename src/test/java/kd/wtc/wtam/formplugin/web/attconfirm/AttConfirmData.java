/*
 * Builds the shared data for the confirmation tests. Creating an instance seeds the standard data
 * through Seed, plus a second org, an employee linked to user 2 and that employee's attendance
 * file. The static helpers then add records, daily and per-period item values and periods, open
 * lists and reload stored rows. Tests that need files build an instance first, because the helpers
 * take a file from it. The type and status codes below are written into rows and compared with
 * stored values, so they must match the stored codes.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;

/** Confirmation data on top of Seed: a second employee and file (another org), records, item values, periods. */
final class AttConfirmData {
    /**
     * Record type codes, for one date range or one attendance period. BY_PERIOD records also carry
     * a perattperiod key.
     */
    static final String BY_DATE = "1", BY_PERIOD = "2";
    /**
     * Stored status codes. The employee bill filter offers only A to C.
     */
    static final String SEND = "A", CONFIRM = "B", NOT_CONFIRM = "C", GEN = "D", REVOKE = "E";
    /**
     * Stored datastatus codes. In the employee list, INVALID records are expected to stay visible
     * while DISCARD records drop out.
     */
    static final String EFFECT = "1", INVALID = "0", DISCARD = "2";
    /**
     * Field initialisers run in order, so file2 can use employee2 and org2, which are created just
     * before it.
     */
    Seed s = Seed.standard();
    DynamicObject org2 = Seed.row("bos_org", "number", "ORG-2", "name", "Branch");
    /**
     * Linked to user id 2, which becomes the receiver of every record made for file2.
     */
    DynamicObject employee2 = Seed.row("hrpi_employee", "number", "E002", "name", "Li Si", "userid", 2L);
    DynamicObject file2 = Seed.file(employee2, org2, "E002");

    /** A record of the file, received by the file's employee's user, created at the given time. */
    static DynamicObject record(DynamicObject file, String type, String status, String dataStatus, String start, String end,
            long period, String created) {
        // attfileversion reuses the file's own key, and receiver is read through the file's
        // employee reference. A null created value means the current time.
        return Seed.row("wtam_attconrecord", "type", type, "status", status, "datastatus", dataStatus, "attfile", file.getPkValue(),
                "attfileversion", file.getPkValue(), "startdate", Seed.date(start), "enddate", Seed.date(end), "perattperiod", period,
                "receiver", file.getLong("employee.userid"), "createtime", created == null ? new Date() : Seed.date(created),
                "showlast", true);
    }

    static DynamicObject day(DynamicObject file, String status, String day) {
        // Makes a single-day, effective, by-date record with period 0.
        return record(file, BY_DATE, status, EFFECT, day, day, 0L, null);
    }

    static DynamicObject daily(DynamicObject file, String day, String item, Object value) {
        // Creates a new item source row on every call, so two calls with the same item name give
        // two distinct items.
        return Seed.row("wtp_dailyvalue", "attitem", Seed.row("wtp_dailydetsource", "number", item, "name", item).getPkValue(),
                "attfile", file.getPkValue(), "owndate", Seed.date(day), "value", value);
    }

    static DynamicObject persum(long perPeriod, DynamicObject file, String item, Object value) {
        // Same as daily, but it writes a per-period summed value against a per-person period key.
        return Seed.row("wtp_persumvalue", "attitem", Seed.row("wtp_persumsource", "number", item, "name", item).getPkValue(),
                "attfile", file.getPkValue(), "perattperiod", perPeriod, "value", value);
    }

    /** An attendance period and the file's per-person part of it (the per-person row is returned). */
    static DynamicObject period(DynamicObject file, String start, String end) {
        // The period number is "P" followed by the start text, so two periods with the same start
        // share a number.
        DynamicObject period = Seed.row("wtbd_attperiod", "number", "P" + start, "begindate", Seed.date(start), "enddate", Seed.date(end));
        // Returns the per-person row. Tests read its periodentry for the shared period key and its
        // id for the per-person period key.
        return Seed.row("wtp_perattperiod", "attfileid", file.getPkValue(), "attfilevid", file.getPkValue(), "employee",
                file.getLong("employee.id"), "startdate", Seed.date(start), "enddate", Seed.date(end), "periodentry", period.getPkValue());
    }

    static ListView list(String billFormId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_list");
        // Reads params as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) Host.open(parameter);
    }

    static DynamicObject load(String entity, DynamicObject row) {
        // Re-reads the row by primary key, so assertions see the stored state rather than the row
        // as it was seeded.
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper(entity).queryOne(row.getPkValue());
    }
}
