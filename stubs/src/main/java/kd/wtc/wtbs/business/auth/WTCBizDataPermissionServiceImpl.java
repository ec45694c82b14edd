// Stand-in for the vendor's business-data permission service: the current user's permitted orgs, as the
// platform's permission service answers them.
package kd.wtc.wtbs.business.auth;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.util.WTCPermUtils;

public final class WTCBizDataPermissionServiceImpl {
    private static final WTCBizDataPermissionServiceImpl INSTANCE = new WTCBizDataPermissionServiceImpl();

    public static WTCBizDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The orgs the current user may see in this app's entity; the answer is kept for WTCPermUtils. */
    public HasPermOrgResult getAllPermOrgs(String appId, String entityNum) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "", appId, entityNum, "");
        WTCPermUtils.remember(entityNum, result);
        return result;
    }
}
