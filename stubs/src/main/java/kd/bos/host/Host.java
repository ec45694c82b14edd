// The host stand-in's entry point: opens pages as the platform does when a user opens a form, keeps the open
// pages by page id, and resets the whole host (store, pages, current user) for a new run.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();

    private Host() {
    }

    /** A new run: an empty store, no open pages, the default user. */
    public static synchronized void reset() {
        Store.reset();
        PAGES.clear();
        RequestContext.reset();
    }

    /** A user opens an existing bill by its id. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        return open(parameter);
    }

    /** A user opens a new page of a form. */
    public static FormView openNew(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /**
     * Opens a page for a show parameter (a user opening a form, or another page's showForm); a page that
     * refused to open comes back closed.
     */
    public static FormView open(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        for (Map.Entry<String, Object> e : parameter.getCustomParams().entrySet()) {
            if (e.getValue() instanceof Map || e.getValue() instanceof DynamicObject) {
                e.setValue(toJson(e.getValue()));
            }
        }
        FormView view = ViewFactory.create(parameter);
        synchronized (Host.class) {
            PAGES.put(parameter.getPageId(), view);
        }
        if (!view.open()) {
            remove(parameter.getPageId());
        }
        return view;
    }

    public static synchronized FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static synchronized void remove(String pageId) {
        PAGES.remove(pageId);
    }

    /**
     * What a custom param becomes on the opened page: maps and rows turn into JSON objects (base data as
     * nested objects with id, number and name, dates as text), with numbers and flags keeping their types.
     */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            JSONObject json = new JSONObject();
            for (IDataEntityProperty ip : row.getDynamicObjectType().getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isBasedata()) {
                    DynamicObject ref = row.getDynamicObject(p.getName());
                    json.put(p.getName(), ref == null ? null : reference(ref));
                } else {
                    json.put(p.getName(), toJson(row.get(p.getName())));
                }
            }
            return json;
        }
        if (value instanceof ILocaleString) {
            return new JSONObject(new LinkedHashMap<>((ILocaleString) value));
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        }
        if (value instanceof DynamicObjectCollection || value instanceof Collection && !(value instanceof JSONArray)) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    private static JSONObject reference(DynamicObject ref) {
        JSONObject json = new JSONObject();
        json.put("id", ref.getPkValue());
        for (String key : new String[] {"masterid", "number", "name", "boid"}) {
            if (ref.containsProperty(key)) {
                Object v = ref.get(key);
                json.put(key, v instanceof ILocaleString ? v.toString() : v);
            }
        }
        return json;
    }
}
