// Stand-in for the vendor's page permission check: whether the permitted orgs a list page was loaded with
// (as last answered for its entity) differ from the current user's permitted orgs now.
package kd.wtc.wtbs.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class WTCPermUtils {
    private static final Map<String, String> LOADED = new HashMap<>();

    private WTCPermUtils() {
    }

    public static synchronized void remember(String entityNum, HasPermOrgResult result) {
        LOADED.put(RequestContext.get().getCurrUserId() + "/" + entityNum, marker(result));
    }

    /** True when the list page's permitted orgs have changed since it loaded; false for a closed page. */
    public static synchronized boolean isViewAuthChanged(IFormView listView, IFormView view) {
        if (listView == null) {
            return false;
        }
        String loaded = LOADED.get(RequestContext.get().getCurrUserId() + "/" + listView.getEntityId());
        HasPermOrgResult now = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "", "", listView.getEntityId(), "");
        return loaded != null && !loaded.equals(marker(now));
    }

    private static String marker(HasPermOrgResult result) {
        return result.hasAllOrgPerm() ? "all" : String.valueOf(new java.util.TreeSet<>(result.getHasPermOrgs()));
    }
}
