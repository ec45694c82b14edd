// Stand-in for the platform's message box answers. The OK button of an OK/Cancel box answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2), OK(1), Abort(3), Retry(4), Ignore(5);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
