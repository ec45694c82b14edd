// Part of the host stand-in: reads the metadata of forms and entities, one JSON file per id under
// metadata/ on the class path, and builds their entity types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Metadata {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The metadata of a form or entity, or an empty object when it has no file. */
    public static synchronized JSONObject form(String id) {
        JSONObject meta = FORMS.get(id);
        if (meta == null) {
            meta = new JSONObject();
            // Forms and entities are defined only by JSON files on the class path in this stub,
            // each read once and then cached with nothing that clears the cache, unlike the
            // platform, where they are designed in its own designer.
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in != null) {
                    byte[] bytes = new byte[8192];
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    for (int n; (n = in.read(bytes)) > 0; ) {
                        out.write(bytes, 0, n);
                    }
                    meta = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read metadata of " + id, e);
            }
            FORMS.put(id, meta);
        }
        return meta;
    }

    public static boolean exists(String id) {
        return !form(id).isEmpty();
    }

    /** The entity a form is bound to: its "entity", or the form id itself. */
    public static String entityOf(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    /** The entity type of a form or entity id, with its entries. */
    public static synchronized DynamicObjectType type(String id) {
        DynamicObjectType type = TYPES.get(id);
        if (type == null) {
            type = newType(id);
            TYPES.put(id, type);
        }
        return type;
    }

    /** A new, unshared copy of an entity type, to which a caller may add properties. */
    public static synchronized DynamicObjectType newType(String id) {
        JSONObject meta = form(id);
        String entity = meta.getString("entity");
        if (entity != null && !meta.containsKey("fields") && !meta.containsKey("entries")) {
            return newType(entity);
        }
        DynamicObjectType type = new DynamicObjectType(entity == null ? id : entity, storeOf(id));
        type.addProperty(new DynamicProperty("id", "long", null));
        addDefinitions(type, id);
        return type;
    }

    /** The id whose fields a form or entity builds on: its "entity", else the entity it "extends", or null. */
    private static String baseOf(JSONObject meta) {
        return meta.containsKey("entity") ? meta.getString("entity") : meta.getString("extends");
    }

    private static String storeOf(String id) {
        JSONObject meta = form(id);
        if (meta.containsKey("store")) {
            return meta.getString("store");
        }
        String base = baseOf(meta);
        return base == null ? id : storeOf(base);
    }

    private static void addDefinitions(DynamicObjectType type, String id) {
        JSONObject meta = form(id);
        String base = baseOf(meta);
        if (base != null) {
            addDefinitions(type, base);
        }
        addFields(type, meta);
    }

    private static void addFields(DynamicObjectType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String fieldType;
                Map<String, String> carry = null;
                if (e.getValue() instanceof JSONObject) {
                    JSONObject def = (JSONObject) e.getValue();
                    fieldType = def.getString("type");
                    JSONObject c = def.getJSONObject("carry");
                    if (c != null) {
                        carry = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> ce : c.entrySet()) {
                            carry.put(ce.getKey(), String.valueOf(ce.getValue()));
                        }
                    }
                } else {
                    fieldType = String.valueOf(e.getValue());
                }
                if (fieldType.startsWith("mulbasedata:")) {
                    DynamicObjectType item = new DynamicObjectType(e.getKey());
                    item.addProperty(new DynamicProperty("id", "long", null));
                    item.addProperty(new DynamicProperty("fbasedataid", "basedata:" + fieldType.substring(12), null));
                    item.addProperty(new DynamicProperty("fbasedataid_id", "long", null));
                    type.addProperty(new DynamicCollectionProperty(e.getKey(), fieldType, item));
                } else {
                    type.addProperty(new DynamicProperty(e.getKey(), fieldType, carry));
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                DynamicObjectType item = new DynamicObjectType(e.getKey());
                item.addProperty(new DynamicProperty("id", "long", null));
                item.addProperty(new DynamicProperty("seq", "integer", null));
                addFields(item, (JSONObject) e.getValue());
                type.addProperty(new DynamicCollectionProperty(e.getKey(), "entry", item));
            }
        }
    }
}
