// Stand-in for the vendor's change records of a trip change bill: the rows compared with the rows they change.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.wtc.wtbs.common.model.bill.BillEntryChgDetailVo;

public final class BillChangeDetailService {

    /** Trip-row fields a change is recorded for, besides the extension fields. */
    private static final List<String> FIELDS = Arrays.asList("busitriptype", "startdate", "enddate", "startmethod",
            "endmethod", "traveltool", "to", "from", "tripresontex", "cancelstatus");

    private BillChangeDetailService() {
    }

    /**
     * The changes per row, keyed by the changed row's id (its "entryparentid"): each differing field of a row
     * that changes a previous row; a row that changes none is added; a previous row no row changes is removed.
     */
    public static Map<Long, List<BillEntryChgDetailVo>> getBusiBillEntryChgDetailVos(DynamicObjectCollection pre,
            DynamicObjectCollection cur, List<String> extFields) {
        Map<Long, List<BillEntryChgDetailVo>> changes = new LinkedHashMap<>();
        Map<Long, DynamicObject> preRows = new LinkedHashMap<>();
        pre.forEach(row -> preRows.put(row.getLong("id"), row));
        List<String> fields = new ArrayList<>(FIELDS);
        fields.addAll(extFields);
        for (DynamicObject row : cur) {
            DynamicObject before = preRows.remove(row.getLong("entryparentid"));
            List<BillEntryChgDetailVo> rowChanges = new ArrayList<>();
            if (before == null) {
                rowChanges.add(new BillEntryChgDetailVo("entryentity", null, "add"));
                changes.put(row.getLong("id"), rowChanges);
                continue;
            }
            for (String field : fields) {
                String old = text(before, field);
                String now = text(row, field);
                if (!Objects.equals(old, now)) {
                    rowChanges.add(new BillEntryChgDetailVo(field, old, now));
                }
            }
            changes.put(before.getLong("id"), rowChanges);
        }
        preRows.keySet().forEach(id -> changes.put(id, new ArrayList<>(Arrays.asList(new BillEntryChgDetailVo("entryentity", "delete", null)))));
        return changes;
    }

    private static String text(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return null;
        }
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) value).getTime());
        }
        String s = value instanceof ILocaleString ? value.toString() : value == null ? null : String.valueOf(value);
        return s == null || s.isEmpty() ? null : s;
    }
}
