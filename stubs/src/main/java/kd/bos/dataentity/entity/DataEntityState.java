// Stand-in for the platform's per-entity change flags.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
