// Stand-in for the platform's button: the operation bound to it in the form's metadata.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Button extends Control {
    public String getOperationKey() {
        String operationKey = ((FormView) view).operationOf(key);
        return operationKey == null ? "" : operationKey;
    }
}
