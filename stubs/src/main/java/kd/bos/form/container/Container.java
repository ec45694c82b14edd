// Stand-in for the platform's panel container: remembers whether it is collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean getCollapse() {
        return collapse;
    }

    /** A tap on the panel sent by code: the page raises the click as if the user had tapped it. */
    public void click() {
        ((kd.bos.mvc.form.FormView) view).click(key);
    }
}
