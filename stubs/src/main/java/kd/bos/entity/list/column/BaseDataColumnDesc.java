// Stand-in for the platform's base-data list column.
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends AbstractColumnDesc {
    public BaseDataColumnDesc(String key) {
        super(key);
    }
}
