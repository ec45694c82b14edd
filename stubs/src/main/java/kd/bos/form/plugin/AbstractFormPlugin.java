// Stand-in for the platform's base form plug-in: the page, its model, controls and page cache.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The host raises item clicks on every plug-in of the page; this only marks the items. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key);
        }
    }

    /**
     * Listens to the clicks of these controls: the host raises a control's clicks on the plug-ins that
     * listen to it, or on every plug-in of the page when none does.
     */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key);
            if (view instanceof kd.bos.mvc.form.FormView) {
                ((kd.bos.mvc.form.FormView) view).addClickListener(key, this);
            }
        }
    }
}
