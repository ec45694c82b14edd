// Stand-in for the platform's entity property interface: a named, ordered property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    IDataEntityType getParent();
}
