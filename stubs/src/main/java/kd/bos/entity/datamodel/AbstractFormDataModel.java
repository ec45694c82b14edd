// Stand-in for the platform's form data model. Writes made while the model is initialising, or between
// beginInit and endInit, raise no property-changed event; after that, a real change of a value raises one
// on every plug-in of the page, and the field's "carry" links (from metadata) copy the picked row's values.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Who hears the model's events: the page. */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs args);
    }

    private final DynamicObjectType type;
    private final Map<String, Object> defaults;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean initialized;
    private boolean dataChanged;
    private Listener listener;

    protected AbstractFormDataModel(DynamicObjectType type, Map<String, Object> defaults) {
        this.type = type;
        this.defaults = defaults;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Marks the end of the page's open sequence: from now on real changes raise events. */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        if (defaults != null) {
            defaults.forEach(dataEntity::set);
        }
        dataChanged = false;
    }

    /** Puts a loaded bill into the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, and the same object is returned either way,
     * unlike the platform, which with true makes sure the entry rows are loaded into the returned
     * entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        DynamicCollectionProperty entry = entryOf(name);
        return entry == null ? type.getProperty(name) : entry.getItemType().getProperty(name);
    }

    /** The entry whose rows hold a field, or null for a header field. */
    public DynamicCollectionProperty entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && "entry".equals(((DynamicProperty) p).getKind())
                    && ((DynamicCollectionProperty) p).getItemType().getProperty(field) != null) {
                return (DynamicCollectionProperty) p;
            }
        }
        return null;
    }

    private DynamicObject target(String name, int rowIndex) {
        DynamicCollectionProperty entry = entryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex;
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = target(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = target(name, rowIndex);
        if (row == null) {
            throw new IllegalArgumentException("No row " + rowIndex + " for field " + name);
        }
        DynamicProperty p = row.getDynamicObjectType().getProperty(name);
        Object oldValue = row.get(name);
        row.set(name, value);
        Object newValue = row.get(name);
        if (same(oldValue, newValue)) {
            return;
        }
        row.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        if (initDepth == 0) {
            dataChanged = true;
        }
        int index = row == dataEntity ? -1 : dataEntity.getDynamicObjectCollection(entryOf(name).getName()).indexOf(row);
        if (initialized && initDepth == 0 && listener != null) {
            listener.propertyChanged(new PropertyChangedArgs(p,
                    new ChangeData[] {new ChangeData(Math.max(index, 0), row, oldValue, newValue)}));
        }
        if (!p.getCarry().isEmpty()) {
            DynamicObject picked = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
            for (Map.Entry<String, String> carry : p.getCarry().entrySet()) {
                setValue(carry.getKey(), picked == null ? null : picked.get(carry.getValue()), index);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return DynamicObject.toLong(a) == DynamicObject.toLong(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                for (Map.Entry<String, Object> e : setter.getRows().get(i).entrySet()) {
                    setValue(e.getKey(), e.getValue(), rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    /**
     * Does nothing in this stub, unlike the platform, which writes the model's current data back
     * to the page cache.
     */
    @Override
    public void updateCache() {
    }
}
