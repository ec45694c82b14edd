// Stand-in for the platform's mobile search box: the user types a text or cancels; its listeners hear it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> textListeners = new ArrayList<>();
    private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        textListeners.add(listener);
    }

    public void addMobileSearchCancelListener(MobileSearchCancelListener listener) {
        cancelListeners.add(listener);
    }

    /** The user searches for a text. */
    public void search(String text) {
        MobileSearchTextChangeEvent e = new MobileSearchTextChangeEvent(this, text);
        new ArrayList<>(textListeners).forEach(l -> l.click(e));
    }

    /** The user taps cancel. */
    public void cancel() {
        new ArrayList<>(cancelListeners).forEach(MobileSearchCancelListener::cancel);
    }
}
