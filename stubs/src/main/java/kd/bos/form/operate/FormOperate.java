// Stand-in for the platform's form operation object handed to operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate extends AbstractOperate {
    private ListSelectedRow listFocusRow;

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    /** The operation's display name: its key, as the stand-in's metadata names operations by key only. */
    public LocaleString getOperateName() {
        return new LocaleString(getOperateKey());
    }

    /** On a list: the row that had the focus when the operation ran. */
    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
