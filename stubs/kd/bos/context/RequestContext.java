// Stand-in for the host platform's request context: the current user and org, set by a test or
// the example.
package kd.bos.context;

public class RequestContext {

    /**
     * Every thread shares this one context in this stub, whereas the platform's
     * RequestContext.get() returns the context of the current thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    private long orgId = 1L;

    private String accountId = "1";

    private String client = "web";

    public static RequestContext get() {
        return CURRENT;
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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
