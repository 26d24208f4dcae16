/*
 * One page of notifications from getNotifications, plus the pagingKey that page reported.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class UserNotificationsResponse {

    public String pagingKey;
    public List<UserNotification> notifications;
}
