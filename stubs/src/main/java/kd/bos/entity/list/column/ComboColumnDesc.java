// Stand-in for the platform's drop-down list column.
package kd.bos.entity.list.column;

public class ComboColumnDesc extends AbstractColumnDesc {
    public ComboColumnDesc(String key) {
        super(key);
    }
}
