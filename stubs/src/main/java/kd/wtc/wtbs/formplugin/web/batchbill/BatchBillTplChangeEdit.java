// Stand-in for the vendor's base plug-in of a batch change bill: a new change bill (custom param "parent",
// the id of the bill it changes, as text) is filled from that bill; the parent id is kept in the page
// cache ("parent") for the page's later events.
package kd.wtc.wtbs.formplugin.web.batchbill;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

public abstract class BatchBillTplChangeEdit extends HRCoreBaseBillEdit {

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        Object parent = evt.getFormShowParameter().getCustomParam("parent");
        if (parent != null && BillOperationStatus.ADDNEW.equals(((BillShowParameter) evt.getFormShowParameter()).getBillStatus())) {
            getView().getPageCache().put("parent", String.valueOf(parent));
        }
    }

    public void initialize() {
    }

    /**
     * A new change bill takes the admin org, org and rows (with their sub-rows) of its parent; each sub-row
     * keeps the id of the sub-row it changes in "entryparentid". Then splitEntryData and setChangeBillOtherData run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String parent = getView().getPageCache().get("parent");
        DynamicObject parentBill = parent == null ? null : new HRBaseServiceHelper(getView().getEntityId()).loadSingle(Long.valueOf(parent));
        if (parentBill == null) {
            return;
        }
        DynamicObject bill = getModel().getDataEntity(true);
        bill.set("adminorg", parentBill.get("adminorg"));
        bill.set("org", parentBill.get("org"));
        bill.set("parent", parentBill.getPkValue());
        bill.set("ischangebill", true);
        copyRows(parentBill, bill, "entryentity");
        splitEntryData();
        setChangeBillOtherData();
    }

    private static void copyRows(DynamicObject from, DynamicObject to, String entry) {
        for (DynamicObject fromRow : from.getDynamicObjectCollection(entry)) {
            DynamicObject toRow = to.getDynamicObjectCollection(entry).addNew();
            for (IDataEntityProperty p : toRow.getDynamicObjectType().getProperties()) {
                String kind = ((DynamicProperty) p).getKind();
                if ("entry".equals(kind)) {
                    copyRows(fromRow, toRow, p.getName());
                } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    toRow.set(p.getName(), fromRow.get(p.getName()));
                }
            }
            if (toRow.containsProperty("entryparentid")) {
                toRow.set("entryparentid", fromRow.getPkValue());
            }
        }
    }

    /** Splits the copied rows (for example at archived periods); the stand-in keeps them whole. */
    protected void splitEntryData() {
    }

    /** Fills what a change bill needs beyond the copied data. */
    protected void setChangeBillOtherData() {
    }
}
