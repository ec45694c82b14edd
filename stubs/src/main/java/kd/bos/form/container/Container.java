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
}
