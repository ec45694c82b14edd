// Stand-in for the platform's bill status of a page.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    static BillOperationStatus of(OperationStatus status) {
        if (status == null) {
            return null;
        }
        return valueOf(status.name());
    }
}
