// Stand-in for the platform's listener of a mobile search box's text.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent evt);
}
