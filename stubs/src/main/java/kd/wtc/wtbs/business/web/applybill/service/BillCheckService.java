// Stand-in for the vendor's base of whole-bill check services.
package kd.wtc.wtbs.business.web.applybill.service;

import kd.wtc.wtbs.common.model.BillResponse;

public abstract class BillCheckService {

    /** Re-runs the checks of the bills and rewrites the values they derive. */
    public abstract BillResponse refresh();
}
