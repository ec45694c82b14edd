// Stand-in for the platform's dynamic property: a field of an entity type read from the stand-in's metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;
    private final String refEntity;
    private final Map<String, String> carry;
    private int ordinal;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type, Map<String, String> carry) {
        this.name = name;
        int colon = type.indexOf(':');
        this.kind = colon < 0 ? type : type.substring(0, colon);
        this.refEntity = colon < 0 ? null : type.substring(colon + 1);
        this.carry = carry == null ? Collections.emptyMap() : carry;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** text, integer, long, decimal, boolean, date, datetime, localetext, basedata, mulbasedata or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Map<String, String> getCarry() {
        return carry;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
