// Stand-in for the vendor's query of attendance-confirmation records; an unset condition does not filter.
package kd.wtc.wtp.common.model.attconfirm;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class AttConfirmRecordQueryParam {
    private Set<Long> ids;
    private Set<Long> attFileBoIdSet;
    private Date startDate;
    private Date endDate;
    private Set<Long> perAttPeriodIdSet;
    private QFilter customQFilter;
    private boolean queryNotEffect;

    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }

    public Set<Long> getAttFileBoIdSet() {
        return attFileBoIdSet;
    }

    public void setAttFileBoIdSet(Set<Long> attFileBoIdSet) {
        this.attFileBoIdSet = attFileBoIdSet;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getPerAttPeriodIdSet() {
        return perAttPeriodIdSet;
    }

    public void setPerAttPeriodIdSet(Set<Long> perAttPeriodIdSet) {
        this.perAttPeriodIdSet = perAttPeriodIdSet;
    }

    public QFilter getCustomQFilter() {
        return customQFilter;
    }

    public void setCustomQFilter(QFilter customQFilter) {
        this.customQFilter = customQFilter;
    }

    public boolean isQueryNotEffect() {
        return queryNotEffect;
    }

    public void setQueryNotEffect(boolean queryNotEffect) {
        this.queryNotEffect = queryNotEffect;
    }
}
