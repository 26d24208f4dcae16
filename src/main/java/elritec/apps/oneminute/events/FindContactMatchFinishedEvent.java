/*
 * Reports that contact matching ended; the flag stays false unless setNewFriendFound sets it.
 */
package elritec.apps.oneminute.events;

public class FindContactMatchFinishedEvent {
    private boolean mNewFriendFound;

    public boolean isNewFriendFound() {
        return mNewFriendFound;
    }

    public void setNewFriendFound(boolean newFriendFound) {
        this.mNewFriendFound = newFriendFound;
    }
}
