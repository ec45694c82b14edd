// Stand-in for the vendor's copier of a batch dialog's data into the rows of its batch bill.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class BillPropertyHelper {

    private static final String ENTRY = "entryentity.";
    private static final String SUB_ENTRY = "subentryentity.";

    private final IDataModel target;
    private final DynamicObject source;
    private Map<String, String> propertyMap = new HashMap<>();
    private int writeToIndex = -1;

    public BillPropertyHelper(IDataModel target, DynamicObject source) {
        this.target = target;
        this.source = source;
    }

    /**
     * Source property to target property. A source is a header field of the dialog or "entryentity.x", a
     * field of its rows; a target is "entryentity.x", a field of the bill's rows, or
     * "entryentity.subentryentity.x", a field of a row's first sub-row (made when missing).
     */
    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    /** The bill row to overwrite with the dialog's first row; without it every dialog row is appended. */
    public void setWriteToIndex(int writeToIndex) {
        this.writeToIndex = writeToIndex;
    }

    /** Writes through the model, so field links run; the caller wraps it in beginInit/endInit. */
    public void setModelDataValue() {
        for (DynamicObject sourceRow : source.getDynamicObjectCollection("entryentity")) {
            int row = writeToIndex >= 0 ? writeToIndex : target.createNewEntryRow("entryentity");
            for (Map.Entry<String, String> e : propertyMap.entrySet()) {
                Object value = e.getKey().startsWith(ENTRY) ? sourceRow.get(e.getKey().substring(ENTRY.length())) : source.get(e.getKey());
                String field = e.getValue().substring(ENTRY.length());
                if (field.startsWith(SUB_ENTRY)) {
                    DynamicObjectCollection subRows = target.getEntryRowEntity("entryentity", row).getDynamicObjectCollection("subentryentity");
                    (subRows.isEmpty() ? subRows.addNew() : subRows.get(0)).set(field.substring(SUB_ENTRY.length()), value);
                } else {
                    target.setValue(field, value, row);
                }
            }
            if (writeToIndex >= 0) {
                return;
            }
        }
    }
}
