/*
 * Holds one user found by searchUser; only following can change after construction, so callers can
 * update it after a follow change.
 */
package elritec.apps.oneminute.api;

public class SearchUserResponse {
    private final String id;
    private final String username;
    private boolean following;

    public SearchUserResponse(String id, String username, boolean following) {
        this.id = id;
        this.username = username;
        this.following = following;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
