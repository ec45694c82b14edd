// Stand-in for the vendor's query of per-person attendance periods: by persons and attendance periods.
package kd.wtc.wtbs.common.model.period;

import java.util.Set;

public class PerAttPeriodQueryParam {
    private Set<Long> employeeIdSet;
    private Set<Long> periodIdSet;
    private String properties;

    public Set<Long> getEmployeeIdSet() {
        return employeeIdSet;
    }

    public void setEmployeeIdSet(Set<Long> employeeIdSet) {
        this.employeeIdSet = employeeIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
