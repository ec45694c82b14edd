// Stand-in for the platform's drop-down list column: its property's choices name the values it shows.
package kd.bos.entity.list.column;

import kd.bos.entity.property.ComboProp;

public class ComboColumnDesc extends AbstractColumnDesc {
    private final ComboProp comboProp = new ComboProp();

    public ComboColumnDesc(String key) {
        super(key);
    }

    public ComboProp getComboProp() {
        return comboProp;
    }
}
