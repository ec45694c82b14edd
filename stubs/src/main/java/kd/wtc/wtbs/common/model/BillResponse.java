// Stand-in for the vendor's check result: success flag, messages and a result value.
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

public class BillResponse {

    private boolean success;
    private final List<String> message = new ArrayList<>();
    private Object data;

    public static BillResponse success() {
        return success(null);
    }

    public static BillResponse success(Object data) {
        BillResponse response = new BillResponse();
        response.success = true;
        response.data = data;
        return response;
    }

    public static BillResponse fail(String msg) {
        BillResponse response = new BillResponse();
        response.success = false;
        response.message.add(msg);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Messages; on failure the first one says why. */
    public List<String> getMessage() {
        return message;
    }

    /** The first message, or "" when there is none. */
    public String topErrMsg() {
        return message.isEmpty() ? "" : message.get(0);
    }

    public void addMessage(String msg) {
        message.add(msg);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }
}
