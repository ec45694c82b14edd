// Stand-in for the platform's locale string used for captions and labels.
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String text) {
        super(text);
    }
}
