// Stand-in for the platform's marker of a filter with no value (as in "is null").
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
