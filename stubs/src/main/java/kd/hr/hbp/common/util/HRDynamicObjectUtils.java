// Stand-in for the vendor HR data-entity helpers: copies one row into another of the same shape.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * Copies every property of source that target also has, except the primary key "id" (at every
     * level: copied entry rows get no id either). Entry collections are copied row by row into the
     * target's own collection (the target's rows are replaced), so later changes to the copy never
     * reach the source. Base-data values are shared, as they are references to other rows.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equalsIgnoreCase(name) || !target.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copiedRow = targetRows.addNew();
                    copy(row, copiedRow);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
