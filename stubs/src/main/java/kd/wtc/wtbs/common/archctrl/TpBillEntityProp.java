// Stand-in for the vendor's field names of a trip bill, as the archive-control split reads them.
package kd.wtc.wtbs.common.archctrl;

public class TpBillEntityProp {

    public String getAttFile() {
        return "attfile";
    }

    public String getEntryKey() {
        return "entryentity";
    }

    public String getStartDate() {
        return "startdate";
    }

    public String getEndDate() {
        return "enddate";
    }

    public String getStartMethod() {
        return "startmethod";
    }

    public String getEndMethod() {
        return "endmethod";
    }
}
