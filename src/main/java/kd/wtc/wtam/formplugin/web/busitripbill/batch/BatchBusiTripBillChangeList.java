/*
 * List plugin for batch business-trip change bills. It swaps in BatchBusiTripChangeListProvider as
 * the data source and sets the change-bill caption. It also replaces the default bill-number
 * hyperlink: the clicked bill opens in view status in a new main tab, in the batch update or batch
 * trip form depending on the bill's change flag.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeList;

public final class BatchBusiTripBillChangeList extends BatchBillTplChangeList {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BatchBusiTripChangeListProvider());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(BatchBillKDString.busiTripUpdateBillCaption());
    }

    /**
     * Only the billno column is intercepted, and its default navigation is always cancelled.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            BatchBusiTripService batchBusiTripService = BatchBusiTripService.getInstance();
            // Reloads the clicked bill so its number and change flag come from storage rather than
            // from the list row.
            DynamicObject billDyn = batchBusiTripService.queryOne(primaryKeyValue);
            String curBillNo = billDyn.getString("billno");
            String billNo = (String) getView().getFormShowParameter().getCustomParam("billno");
            // Clicking the bill this list was opened for only shows a repeat notice; nothing new
            // is opened.
            if (StringUtils.equals(curBillNo, billNo)) {
                getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
                args.setCancel(true);
                return;
            }
            // Without a parent page nothing is opened, because the right and origin parameters
            // below are read from it.
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (parentView == null) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(primaryKeyValue);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Change bills open in wtam_batchbusiupdate, and all others in wtam_batchbusitrip.
            if (billDyn.getBoolean("ischangebill")) {
                showParameter.setFormId("wtam_batchbusiupdate");
            } else {
                showParameter.setFormId("wtam_batchbusitrip");
            }
            String hasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
            String hasRight2 = (String) getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
            // A "1" flag from either the parent or this list is passed on, and the new bill is
            // opened in view status with rights granted.
            if (StringUtils.equals("1",hasRight) || StringUtils.equals("1",hasRight2)) {
                showParameter.setCustomParam("wtcbill_hasright", "1");
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                showParameter.setHasRight(true);
            }
            // The parent's billopenfrom value is forwarded as is, even when it is null.
            showParameter.setCustomParam("billopenfrom",parentView.getFormShowParameter().getCustomParam("billopenfrom"));
            getView().showForm(showParameter);
        }

    }
}
