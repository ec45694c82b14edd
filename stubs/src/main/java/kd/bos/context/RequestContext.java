// Stand-in for the platform's request context: the current user, org, language and account, settable by a run.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String lang = "zh_CN";
    private String accountId = "1";
    private final java.util.Set<String> denied = new java.util.HashSet<>();

    public static RequestContext get() {
        return current;
    }

    /** Starts a fresh context (user 1, org 1), as a new session would. */
    public static RequestContext reset() {
        current = new RequestContext();
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * What the current user may not do, as a run names it (e.g. "attfile:<boid>" for an attendance
     * file, "<entity>:modify"); everything else is permitted.
     */
    public java.util.Set<String> getDenied() {
        return denied;
    }

    public boolean isPermitted(String item) {
        return !denied.contains(item);
    }

    public String getAccountId() {
        return accountId;
    }
}
