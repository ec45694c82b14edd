// Stand-in for the platform's stored multi-language value: a locale-to-text map.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        setLocaleValue(text);
    }

    @Override
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang());
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    @Override
    public void setItem(String locale, String value) {
        put(locale, value);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
