// Stand-in for the platform's listener of a mobile search box's cancel button.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {
    void cancel();
}
