// Stand-in for the HR import framework's import run: parses the bills given as JSON, raises the import plug-ins'
// events in the framework's order, runs the validators, saves the bills that passed and logs the rows that failed.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ImportTask {
    private static final String PROJECT = "hrmp-hies-import";

    private final String entityId;
    private final String startPageId;
    /** One instance per plug-in ("importPlugins" of the entity's metadata), kept through every phase. */
    private final List<HRImportPlugin> plugins = new ArrayList<>();
    private final ImportLog importLog = new ImportLog();
    private final List<Object> savedPks = new ArrayList<>();
    private String extParams;

    /** An import of bills of the entity, started from the page with that id (e.g. the bill list). */
    public ImportTask(String entityId, String startPageId) {
        this.entityId = entityId;
        this.startPageId = startPageId;
        JSONArray names = Metadata.form(entityId).getJSONArray("importPlugins");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                plugins.add((HRImportPlugin) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create import plug-in " + name, e);
            }
        }
    }

    /**
     * Imports the bills: a JSON array of bill objects (header fields, entries as arrays of row objects, base data
     * as {"number": ...} or {"id": ...}). Each bill takes one sheet row per row of its longest entry (at least one), numbered
     * from 1. Returns the log of the rows that failed; the bills that passed are in the store.
     */
    public ImportLog run(String billsJson) {
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(startPageId);
        fire(p -> p.afterLoadStartPage(start));
        extParams = start.getExtParams();
        List<ImportBillData> bills = parse(JSON.parseArray(billsJson));
        AfterParseBillDataEventArgs parsed = new AfterParseBillDataEventArgs(bills);
        fire(p -> p.afterParseBillData(parsed));
        BeforeValidateEventArgs beforeValidate = new BeforeValidateEventArgs(bills);
        fire(p -> p.beforeValidate(beforeValidate));
        Map<ValidatorEnum, AbstractValidateHandler> validators = new LinkedHashMap<>();
        validators.put(ValidatorEnum.FIELD_VALIDATOR, new FieldValidateHandler());
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(extParams, validators);
        fire(p -> p.beforeInitValidator(init));
        AbstractValidateHandler custom = validators.remove(ValidatorEnum.CUSTOM_VALIDATOR);
        if (custom != null && custom.setValidatorRole() == ValidatorOrderEnum.BEFORE) {
            custom.validate(bills, importLog);
        }
        for (AbstractValidateHandler standard : validators.values()) {
            standard.validate(bills, importLog);
        }
        if (custom != null && custom.setValidatorRole() == ValidatorOrderEnum.AFTER) {
            custom.validate(bills, importLog);
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!failed(bill)) {
                passed.add(toEntity(bill));
            }
        }
        BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(passed);
        fire(p -> p.beforeCallOperation(call));
        for (DynamicObject bill : passed) {
            if (bill.containsProperty("billstatus") && bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
            savedPks.add(new HRBaseServiceHelper(entityId).saveOne(bill));
        }
        return importLog;
    }

    /** The ext params the start page left, or null when no plug-in set them. */
    public String getExtParams() {
        return extParams;
    }

    /** The ids of the bills saved, in import order. */
    public List<Object> getSavedPks() {
        return savedPks;
    }

    private void fire(Consumer<HRImportPlugin> event) {
        plugins.forEach(event);
    }

    private List<ImportBillData> parse(JSONArray array) {
        List<ImportBillData> bills = new ArrayList<>();
        int row = 1;
        for (Object item : array) {
            JSONObject bill = (JSONObject) item;
            int rows = 1;
            for (Object value : bill.values()) {
                rows = value instanceof JSONArray ? Math.max(rows, ((JSONArray) value).size()) : rows;
            }
            bill.put("$excelIndex", row);
            JSONObject data = new JSONObject();
            data.put(entityId, bill);
            bills.add(new ImportBillData(entityId, data, entityId, row, row + rows - 1));
            row += rows;
        }
        return bills;
    }

    private boolean failed(ImportBillData bill) {
        for (ImportLog.RowLog log : importLog.getRowLogs()) {
            if (bill.getSheetName().equals(log.sheetName) && log.startIndex <= bill.getEndIndex()
                    && log.endIndex >= bill.getStartIndex()) {
                return true;
            }
        }
        return false;
    }

    /** The bill as a new entity: the form's defaults, then its JSON values; IllegalArgumentException names a bad value. */
    private DynamicObject toEntity(ImportBillData bill) {
        DynamicObject entity = new DynamicObject(Metadata.type(bill.getMainEntityId()));
        JSONObject defaults = Metadata.form(bill.getMainEntityId()).getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(entity::set);
        }
        fill(entity, bill.getData().getJSONObject(bill.getMainEntityId()));
        return entity;
    }

    private static void fill(DynamicObject entity, JSONObject json) {
        DynamicObjectType type = entity.getDynamicObjectType();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            // Columns that are no field of the entity ($excelIndex, a person number to match by) are not stored.
            if (p == null || "id".equals(p.getName()) || e.getValue() == null || "mulbasedata".equals(p.getKind())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                for (Object row : (JSONArray) e.getValue()) {
                    fill(entity.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) row);
                }
            } else if (p.isBasedata()) {
                entity.set(p.getName(), reference(p, e.getValue()));
            } else {
                try {
                    entity.set(p.getName(), e.getValue());
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(ResManager.loadKDString("“{0}”的值“{1}”格式不正确。",
                            "ImportTask_0", PROJECT, p.getName(), e.getValue()), ex);
                }
            }
        }
    }

    /** The referenced row, found by id or by number. */
    private static DynamicObject reference(DynamicProperty p, Object value) {
        JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
        Object key = json == null ? value : json.containsKey("id") ? json.get("id") : json.get("number");
        DynamicObject row = null;
        if (json != null && json.containsKey("id")) {
            row = Store.load(p.getRefEntity(), key);
        } else if (key != null) {
            List<DynamicObject> rows = Store.query(p.getRefEntity(), new QFilter("number", "=", String.valueOf(key)));
            row = rows.isEmpty() ? null : rows.get(0);
        }
        if (row == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("“{0}”中没有编码或内码为“{1}”的数据。",
                    "ImportTask_1", PROJECT, p.getName(), key));
        }
        return row;
    }

    /** The standard validator: every value fits its field and every base-data reference exists. */
    private final class FieldValidateHandler extends AbstractValidateHandler {
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            // A standard validator runs in its own place between the custom ones; its role is not read.
            return ValidatorOrderEnum.BEFORE;
        }

        @Override
        public void validate(List<ImportBillData> list, ImportLog log) {
            for (ImportBillData bill : list) {
                try {
                    toEntity(bill);
                } catch (IllegalArgumentException e) {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), e.getMessage());
                }
            }
        }
    }
}
