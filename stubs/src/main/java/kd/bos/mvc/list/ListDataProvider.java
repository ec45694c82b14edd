// Stand-in for the platform's list data provider: a page of the list entity's rows that pass the list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The rows from start, at most limit of them, typed by the list's own copy of the entity type. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = Metadata.newType(entityId);
        List<DynamicObject> rows = Store.query(type, qFilters.toArray(new QFilter[0]));
        int from = Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(type, null, rows.subList(from, to));
    }
}
