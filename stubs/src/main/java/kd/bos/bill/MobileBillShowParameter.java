// Stand-in for the platform's show parameter of a mobile bill page.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
