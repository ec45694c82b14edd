// Stand-in for the vendor's attendance-file reader: finds the current version of a file (wtp_attfilebase) by its boid.
package kd.wtc.wtbs.business.attfile;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AttFileQueryService {

    /** Attendance files; every version of one file shares a boid, the current one has id == boid. */
    public static final String ENTITY_ATT_FILE = "wtp_attfilebase";
    /** Status of an audited file. */
    public static final String STATUS_AUDITED = "C";
    /** Value of "enable" for a disabled file. */
    public static final String ENABLE_OFF = "0";

    private AttFileQueryService() {
    }

    /**
     * The current version of the file with this boid: the version marked current, else the one
     * whose id is the boid, else any version. Null when boid is 0 or no version exists.
     */
    public static DynamicObject loadCurrent(long boid) {
        if (boid == 0L) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_ATT_FILE);
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boid)});
        DynamicObject byId = null;
        DynamicObject any = null;
        if (versions != null) {
            for (DynamicObject version : versions) {
                if (version.getBoolean("iscurrentversion")) {
                    return version;
                }
                if (version.getLong("id") == boid) {
                    byId = version;
                }
                any = any == null ? version : any;
            }
        }
        if (byId != null) {
            return byId;
        }
        if (any != null) {
            return any;
        }
        // A file seeded without a boid is found by its id.
        return helper.loadDynamicObject(new QFilter("id", "=", boid));
    }

    /** The boid of a file version: its "boid", or its own id when it was seeded without one. */
    public static long boidOf(DynamicObject version) {
        return version.getLong("boid") != 0L ? version.getLong("boid") : version.getLong("id");
    }

    /**
     * True when day lies inside the file's validity (startdate to enddate, each open when empty).
     */
    public static boolean isValidOn(DynamicObject attFile, Date day) {
        Date start = attFile.getDate("startdate");
        Date end = attFile.getDate("enddate");
        return (start == null || !day.before(start)) && (end == null || !day.after(end));
    }
}
