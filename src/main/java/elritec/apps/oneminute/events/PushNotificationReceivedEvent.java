/*
 * Has no fields; the event's type alone signals that a push notification arrived.
 */
package elritec.apps.oneminute.events;

public class PushNotificationReceivedEvent {
}
