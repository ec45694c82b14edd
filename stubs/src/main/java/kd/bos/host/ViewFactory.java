// Part of the host stand-in: picks the page class for a show parameter (a form page, or a list page).
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

final class ViewFactory {
    private ViewFactory() {
    }

    static FormView create(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter);
        }
        return new FormView(parameter);
    }
}
