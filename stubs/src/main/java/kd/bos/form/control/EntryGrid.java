// Stand-in for the platform's entry grid: keeps the selected rows of the entry it shows (the entry of its own key,
// unless the form's metadata "cards" names another: two card controls over the same rows).
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private String entryKey;

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
