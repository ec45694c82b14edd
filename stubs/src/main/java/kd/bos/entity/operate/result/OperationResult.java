// Stand-in for the platform's operation result: success, the rows it touched and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /**
     * Gives just the error list, unlike the platform's result, which also holds validation
     * messages here.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Adds an error and marks the result failed. */
    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
        success = false;
    }
}
