// Stand-in for the platform's mobile card entry: an entry grid shown as cards, whose focus row is the model's
// current row of the entry, and which keeps the visibility and lock of each card's child controls.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();
    private final Map<String, Boolean> childEnable = new HashMap<>();

    /** The state of the cards: the focused (tapped) card is the entry's current row. */
    public class EntryState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(getEntryKey());
        }
    }

    /** The rows the cards show. */
    public class EntryData {
        public DynamicObject[] getDataEntitys() {
            return view.getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]);
        }
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public EntryData getEntryData() {
        return new EntryData();
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String k : keys) {
            childEnable.put(k + "#" + row, enable);
        }
    }

    /** Whether a child control of a card is shown: true unless a plug-in hid it. */
    public boolean isChildVisible(int row, String childKey) {
        return !Boolean.FALSE.equals(childVisible.get(childKey + "#" + row));
    }

    public boolean isChildEnable(int row, String childKey) {
        return !Boolean.FALSE.equals(childEnable.get(childKey + "#" + row));
    }
}
