// Stand-in for the SDK's piece of a bill row cut at attendance archive boundaries.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlSplitData {

    /** index of the bill row the piece belongs to */
    private final long dataIndex;
    private final Date startDate;
    private final Date endDate;
    private final String startMethod;
    private final String endMethod;

    public ArchiveControlSplitData(long dataIndex, Date startDate, Date endDate, String startMethod, String endMethod) {
        this.dataIndex = dataIndex;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startMethod = startMethod;
        this.endMethod = endMethod;
    }

    public long getDataIndex() {
        return dataIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStartMethod() {
        return startMethod;
    }

    public String getEndMethod() {
        return endMethod;
    }
}
