/*
 * Account data from the server; register stores id and sessionToken as the request credentials,
 * and only following can change after construction.
 */
package elritec.apps.oneminute.api;

public class User {

    private final String id;
    private final String handle;
    /**
     * Sent in the Authorization header as the part after the colon.
     */
    private final String sessionToken;
    private boolean following;

    public User(String id, String handle, String sessionToken, boolean following) {
        this.id = id;
        this.handle = handle;
        this.sessionToken = sessionToken;
        this.following = following;
    }

    public String getId() {
        return id;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getHandle() {
        return handle;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
