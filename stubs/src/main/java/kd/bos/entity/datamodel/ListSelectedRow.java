// Stand-in for the platform's selected list row: its primary key and bill number.
package kd.bos.entity.datamodel;

public class ListSelectedRow implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private String billNo;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
