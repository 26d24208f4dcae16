package elritec.apps.oneminute.inbox;

/**
 * Event to indicate the user has just submitted a post for a group
 */
public class GroupPostSubmittedEvent {

    public Long groupNotificationId;
    public String senderHandle;

    /**
     * InboxFragment receives this on the main thread and marks that group request answered.
     */
    public GroupPostSubmittedEvent(long groupNotificationId, String senderHandle) {
        this.groupNotificationId = groupNotificationId;
        this.senderHandle = senderHandle;
    }
}
