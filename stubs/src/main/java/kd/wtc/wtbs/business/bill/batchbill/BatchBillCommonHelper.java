// Stand-in for the vendor's batch-bill page helpers: the attendance-file picker of a batch dialog, and
// row ids before an operation.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.bill.BillCommonService;

public final class BatchBillCommonHelper {

    private BatchBillCommonHelper() {
    }

    /**
     * Sets up the attendance-file picker: several files at once, current audited and enabled versions
     * only, of the admin orgs that adminOrgLimit gives for the page's "adminorg" (no limit when it gives
     * null); the selection comes back to closeCallBack. entityAndView names the bill entity (the stand-in
     * host permits every file of it) and the page.
     */
    public static void attFileBeforeF7Select(BeforeF7SelectEvent evt, CloseCallBack closeCallBack,
                                             Function<Long, List<Long>> adminOrgLimit, Map.Entry<String, IFormView> entityAndView) {
        ListShowParameter picker = (ListShowParameter) evt.getFormShowParameter();
        picker.setMultiSelect(true);
        picker.setCloseCallBack(closeCallBack);
        List<QFilter> filters = picker.getListFilterParameter().getQFilters();
        filters.add(new QFilter("iscurrentversion", "=", true).and("status", "=", "C").and("enable", "=", "1"));
        List<Long> adminOrgs = adminOrgLimit.apply(entityAndView.getValue().getModel().getDataEntity().getLong("adminorg.id"));
        if (adminOrgs != null) {
            filters.add(new QFilter("adminorg.id", "in", adminOrgs));
        }
    }

    /** Every entry row with id 0 gets a new id, in row order. */
    public static void fillEntryId(DynamicObject bill) {
        BillCommonService.getInstance().setModelId(bill, true, "entryentity");
    }
}
