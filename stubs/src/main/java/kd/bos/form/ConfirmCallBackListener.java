// Stand-in for the platform's confirm callback: the callback id a message box's answer comes back with.
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    /** The answer goes to every plug-in of the page (see FormView.answer), so the plug-in named here is not kept. */
    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
