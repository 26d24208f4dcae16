/*
 * Wraps a list of users, set in the constructor and returned as the same reference.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class FollowersResponse {
    private List<User> followers;

    public FollowersResponse(List<User> followers) {
        this.followers = followers;
    }

    public List<User> getFollowers() {
        return followers;
    }
}
