// Stand-in for the platform's filter panel search event: the values chosen in the common and scheme filters,
// and the filters they became.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final List<QFilter> qFilters;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, List<QFilter> qFilters) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** The first common-filter condition ("FieldName", "Compare", "Value"), or an empty one. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> common = filterValues.get("customfilter");
        return common == null || common.isEmpty() ? new HashMap<>() : common.get(0);
    }

    public FilterModel getFilterModel() {
        return new FilterModel();
    }

    /** The filter model: its object's result holds the filters the search became. */
    public class FilterModel {
        public FilterObject getFilterObject() {
            return new FilterObject();
        }
    }

    public class FilterObject {
        public FilterResult getFilterResult() {
            return new FilterResult();
        }
    }

    public class FilterResult {
        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
