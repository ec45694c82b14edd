// Stand-in for the platform's show parameter of a mobile page.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private boolean locate = true;
    private boolean debugModel;

    public void setLocate(boolean locate) {
        this.locate = locate;
    }

    public boolean isLocate() {
        return locate;
    }

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    public boolean isDebugModel() {
        return debugModel;
    }
}
