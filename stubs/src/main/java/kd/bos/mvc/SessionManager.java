// Stand-in for the platform's session manager: finds an open page by its id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }
}
