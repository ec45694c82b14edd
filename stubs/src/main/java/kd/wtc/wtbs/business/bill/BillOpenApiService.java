// Stand-in for the vendor's open-API bill filler: rows handed to a new bill page through its custom params.
package kd.wtc.wtbs.business.bill;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillOpenApiService {

    /** Custom param holding the rows: a list of field-to-value maps. */
    public static final String PARAM_ENTRY = "openapi_entryentity";
    private static final String ENTRY_KEY = "entryentity";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})?");

    private static final BillOpenApiService INSTANCE = new BillOpenApiService();

    public static BillOpenApiService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds one "entryentity" row per map in custom param "openapi_entryentity" and sets the row
     * fields the map names: a base-data value may be an id or an object with "id"; date texts
     * ("yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss]") become dates. Does nothing without that param. Every
     * bill type the stand-in knows keeps its rows in "entryentity".
     */
    public void fillBillEntryFromCustomParams(IFormView view, BillTypeEnum billType) {
        Object rows = view.getFormShowParameter().getCustomParam(PARAM_ENTRY);
        if (!(rows instanceof Collection)) {
            return;
        }
        IDataModel model = view.getModel();
        for (Object rowValue : (Collection<?>) rows) {
            if (!(rowValue instanceof Map)) {
                continue;
            }
            int rowIndex = model.createNewEntryRow(ENTRY_KEY);
            DynamicObject row = model.getEntryRowEntity(ENTRY_KEY, rowIndex);
            for (Map.Entry<?, ?> field : ((Map<?, ?>) rowValue).entrySet()) {
                String name = String.valueOf(field.getKey());
                if (row.containsProperty(name)) {
                    model.setValue(name, toValue(field.getValue()), rowIndex);
                }
            }
        }
    }

    private static Object toValue(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get("id");
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                if (DATE_TIME.matcher(text).matches()) {
                    return WTCDateUtils.parseDate(text, text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
                }
                if (DATE.matcher(text).matches()) {
                    return WTCDateUtils.parseDate(text, "yyyy-MM-dd");
                }
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }
}
