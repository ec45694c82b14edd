/*
 * The trip period shown by the time-range control of a trip dialog: start and end, and the start
 * and end options (the WtcTimeRangeBtnTypeEnum codes; null means whole days). A new model holds
 * no period.
 */
package kd.wtc.wtam.common.model;

import java.util.Date;

/**
 * 出差信息模型
 */
public class BusiInfoModel {

    private Date startDate;
    private Date endDate;
    private Integer startMethod;
    private Integer endMethod;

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

    public Integer getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(Integer startMethod) {
        this.startMethod = startMethod;
    }

    public Integer getEndMethod() {
        return endMethod;
    }

    public void setEndMethod(Integer endMethod) {
        this.endMethod = endMethod;
    }
}
