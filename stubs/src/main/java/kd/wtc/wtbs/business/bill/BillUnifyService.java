// Stand-in for the vendor's unified-bill helpers: the employee of the signed-in user.
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BillUnifyService {

    /** Employees; "userid" links an employee to the user who signs in. */
    public static final String ENTITY_EMPLOYEE = "hrpi_employee";

    private BillUnifyService() {
    }

    /**
     * The id of the employee whose "userid" is the current user, or null when there is none.
     */
    public static Long getEmployeeBoId() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] employees = new HRBaseServiceHelper(ENTITY_EMPLOYEE)
                .query("id,userid", new QFilter[]{new QFilter("userid", "=", userId)});
        if (employees == null || employees.length == 0) {
            return null;
        }
        return employees[0].getLong("id");
    }

    /**
     * The version ids of the employee's attendance files the current user may apply with: current,
     * audited and enabled versions valid today, of files not denied to the user, oldest start first
     * (so the last is the latest).
     */
    public static List<Long> getCurrUserAttFileTop1Ver(long employeeId, String appId, String entityId, String f7Field) {
        List<DynamicObject> files = new ArrayList<>();
        for (DynamicObject file : new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "=", employeeId)})) {
            DynamicObject current = AttFileQueryService.loadCurrent(file.getLong("boid") != 0L ? file.getLong("boid") : file.getLong("id"));
            if (current != null && current.getLong("id") == file.getLong("id")
                    && AttFileQueryService.STATUS_AUDITED.equals(file.getString("status"))
                    && !AttFileQueryService.ENABLE_OFF.equals(file.getString("enable"))
                    && AttFileQueryService.isValidOn(file, new Date())
                    && RequestContext.get().isPermitted("attfile:" + current.getLong("boid"))) {
                files.add(file);
            }
        }
        files.sort((a, b) -> Long.compare(a.getDate("startdate") == null ? 0L : a.getDate("startdate").getTime(),
                b.getDate("startdate") == null ? 0L : b.getDate("startdate").getTime()));
        List<Long> ids = new ArrayList<>(files.size());
        files.forEach(f -> ids.add(f.getLong("id")));
        return ids;
    }

    /** The tip when the employee has no attendance file to apply with. */
    public static String checkAttFileEmptyErrorMsg(long employeeId) {
        return ResManager.loadKDString("当前人员没有可用的考勤档案，请联系考勤管理员。", "BillUnifyService_0", "wtc-wtbs-business");
    }
}
