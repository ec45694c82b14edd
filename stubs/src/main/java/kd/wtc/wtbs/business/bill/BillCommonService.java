// Stand-in for the vendor's shared bill-page service: app id, row ids, extension-field copy, strict-check switch.
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    /**
     * Fields a trip row's callers always set themselves; writeInfo2Model never copies them, nor the
     * keys and entry collections.
     */
    private static final Set<String> TRIP_FIELDS = new HashSet<>(Arrays.asList(
            "id", "seq", "startdate", "enddate", "owndate", "startmethod", "endmethod", "startdatestr", "enddatestr",
            "strapplytime", "tripresontex", "busitriptype", "traveltool", "to", "from", "triptime", "efftctime",
            "unit", "entryparentid", "cancelstatus", "enclosuremode"));

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The app a page's operations are authorised under: the app of its show parameter, else the
     * prefix of its entity id before "_" (e.g. "wtam" for "wtam_busitripbill").
     */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        String entityId = view.getEntityId();
        if (entityId == null) {
            return null;
        }
        int cut = entityId.indexOf('_');
        return cut > 0 ? entityId.substring(0, cut) : entityId;
    }

    /**
     * True when the result carries messages and every one of them is a warning; false for null.
     */
    public boolean isAllWarnInfo(OperationResult result) {
        if (result == null || result.getAllErrorOrValidateInfo().isEmpty()) {
            return false;
        }
        return result.getAllErrorOrValidateInfo().stream().allMatch(i -> "Warning".equals(i.getLevel()));
    }

    /**
     * Gives rows of the entry new ids (from the id service) before the bill is saved, so rows can
     * be told apart and linked: only rows without an id when onlyEmpty is true, every row otherwise.
     */
    public void setModelId(DynamicObject bill, boolean onlyEmpty, String entryKey) {
        if (bill == null || !bill.containsProperty(entryKey)) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            if (!onlyEmpty || row.getLong("id") == 0L) {
                row.set("id", IDService.get().genLongId());
            }
        }
    }

    /**
     * Copies the extension fields of a trip row (every field of source that target has, other than
     * the trip fields, keys and entries) onto target.
     */
    public static void writeInfo2Model(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (TRIP_FIELDS.contains(name.toLowerCase()) || !target.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
    }

    /**
     * True when trip types are limited to those of the attendance file's plan (unless the system
     * parameter "anytype" is set).
     */
    public static boolean billCheckIsStrict() {
        return SystemParamQueryUtil.getBillSystemParam().isStrictCheck();
    }
}
