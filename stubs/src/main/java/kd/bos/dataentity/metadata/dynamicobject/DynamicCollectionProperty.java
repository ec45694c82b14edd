// Stand-in for the platform's collection property: an entry (or multi-select base data) of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
        super(name, kind, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
