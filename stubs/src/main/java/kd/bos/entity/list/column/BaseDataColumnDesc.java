// Stand-in for the platform's base-data list column: a field of the referenced row, shown by its own column.
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends AbstractColumnDesc {
    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String key) {
        this(key, null);
    }

    public BaseDataColumnDesc(String key, AbstractColumnDesc columnDesc) {
        super(key);
        this.columnDesc = columnDesc;
    }

    /** The column that shows the referenced field, or null for a plain reference. */
    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }
}
