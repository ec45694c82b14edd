// Stand-in for the vendor's bill-validation helpers: which bill entity a page's checks run against.
package kd.wtc.wtbs.business.web.applybill.validation.utils;

import kd.bos.form.IFormView;

public final class BillValidationUtils {

    private BillValidationUtils() {
    }

    /**
     * The entity of the bill: the parent page's entity when fromParent is true and the page has a
     * parent (a dialog of a bill), else the page's own entity.
     */
    public static String getEntityNumber(IFormView view, boolean fromParent) {
        if (fromParent && view.getParentView() != null) {
            return view.getParentView().getEntityId();
        }
        return view.getEntityId();
    }
}
