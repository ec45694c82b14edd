// Stand-in for the platform's button: the operation bound to it in the form's metadata.
package kd.bos.form.control;

import kd.bos.host.Metadata;

public class Button extends Control {
    public String getOperationKey() {
        return Metadata.form(view.getFormShowParameter().getFormId()).getJSONObject("controls") == null ? ""
                : Metadata.form(view.getFormShowParameter().getFormId()).getJSONObject("controls").getString(key);
    }
}
