// Stand-in for the vendor's shift reference days: whether a shift time falls on the roster day or the next.
package kd.wtc.wtbs.common.model.shift;

public enum RefDateType {
    CURRENTDAY("0"),
    NEXTDAY("1");

    public final String code;

    RefDateType(String code) {
        this.code = code;
    }
}
