// Stand-in for the vendor's unified-bill helpers: the employee of the signed-in user.
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
}
