// Stand-in for the vendor's attendance-file page helper: opens the detail page of one file version.
package kd.wtc.wtbs.business.web.file;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class AttFileBusiness {

    private AttFileBusiness() {
    }

    /** Opens the file version read-only in a new tab; closing it calls back the plug-in with actionId. */
    public static void showAttFileDetailForm(IFormView view, IFormPlugin plugin, String actionId, Long attFileVersionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(attFileVersionId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
