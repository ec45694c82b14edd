// Part of the host stand-in: picks the page class for a show parameter (a form page, or a list page).
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

final class ViewFactory {
    private ViewFactory() {
    }

    static FormView create(FormShowParameter parameter) {
        return new FormView(parameter);
    }
}
