/*
 * List plugin for business-trip bills. It passes confirmation dialogs on to the shared bill
 * service, and whenever a child form closes, it refreshes the bill list and clears its selection.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.bill.BillCommonService;

public final class BusiTripOtherList extends HRDataBaseList {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillCommonService.getInstance().confirmWarningCallBackAndDoOp(messageBoxClosedEvent, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs for every closed child form whatever its action id; it is skipped when the list
        // control is absent.
        BillList billlistap = this.getView().getControl("billlistap");
        if (billlistap != null) {
            billlistap.refresh();
            billlistap.clearSelection();
        }
    }
}
