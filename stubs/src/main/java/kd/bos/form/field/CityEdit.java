// Stand-in for the platform's city field editor.
package kd.bos.form.field;

public class CityEdit extends BasedataEdit {
}
