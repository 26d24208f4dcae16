/*
 * Immutable holder of one following flag, fixed at construction.
 */
package elritec.apps.oneminute.api;

public class FollowingState {
    private final boolean following;

    public FollowingState(boolean following) {
        this.following = following;
    }

    public boolean isFollowing() {
        return following;
    }
}
