// Stand-in for the platform's bill list control: the rows the list page shows, its selection and refresh.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public void refresh() {
        ((ListView) view).refresh();
    }

    public void clearSelection() {
        ((ListView) view).clearSelection();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public DynamicObjectCollection getData() {
        return ((ListView) view).getRows();
    }

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }
}
