// Stand-in for the vendor's per-person attendance period query: wtp_perattperiod rows of the given persons
// in the given attendance periods (wtbd_attperiod, reached through periodentry).
package kd.wtc.wtbs.business.web.attperiod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;

public final class PerAttPeriodQueryServiceImpl {
    private static final PerAttPeriodQueryServiceImpl INSTANCE = new PerAttPeriodQueryServiceImpl();

    public static PerAttPeriodQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** An unset person or period set does not filter. */
    public Collection<DynamicObject> queryPerAttPeriodDy(PerAttPeriodQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getEmployeeIdSet() != null) {
            filters.add(new QFilter("employee", "in", param.getEmployeeIdSet()));
        }
        if (param.getPeriodIdSet() != null) {
            filters.add(new QFilter("periodentry.id", "in", param.getPeriodIdSet()));
        }
        return Arrays.asList(new HRBaseServiceHelper("wtp_perattperiod").query(param.getProperties(), filters.toArray(new QFilter[0])));
    }
}
