// Stand-in for the platform's confirm callback: the callback id a message box's answer comes back with.
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
