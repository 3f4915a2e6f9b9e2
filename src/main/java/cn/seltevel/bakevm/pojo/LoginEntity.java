package cn.seltevel.bakevm.pojo;

/**
 * The result of a sign-in: the account's guid and the session sent in the "session" header.
 */
public class LoginEntity {

    private int guid;
    /**
     * Null when the JSON has no session key. setSession lets the caller fill it in.
     */
    private String session;

    public int getGuid() {
        return guid;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
