// Stand-in for the platform's dynamic entity type, built from the stand-in's metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String store;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String store) {
        this.name = name;
        this.store = store;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity whose table keeps the rows of this type (several bill entities may share one). */
    public String getStore() {
        return store;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObjectType addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        return this;
    }

    /** Adds a plain property at run time (as list providers do for computed columns). */
    public DynamicProperty registerProperty(String name, Class<?> valueType, Object defaultValue, boolean readOnly) {
        // The defaultValue and readOnly arguments are ignored in this stub: the new property is
        // always writable, and its default comes from its kind through
        // DynamicProperty.defaultValue(), unlike the platform, which keeps the given default and
        // read-only flag.
        String kind = valueType == Long.class || valueType == long.class ? "long"
                : valueType == Integer.class || valueType == int.class ? "integer"
                : valueType == Boolean.class || valueType == boolean.class ? "boolean"
                : java.math.BigDecimal.class.isAssignableFrom(valueType) ? "decimal"
                : java.util.Date.class.isAssignableFrom(valueType) ? "datetime" : "text";
        DynamicProperty property = new DynamicProperty(name, kind, null);
        addProperty(property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}
