/*
 * Carries the user id, as a string, taken from a subscription push notification.
 */
package elritec.apps.oneminute.events;

public class SubscriptionPushNotificationReceivedEvent {

    private final String userId;

    public SubscriptionPushNotificationReceivedEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
