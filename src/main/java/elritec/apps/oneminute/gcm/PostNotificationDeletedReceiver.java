/*
 * Runs when a post notification is dismissed. It reports "Cancel post notification" through
 * AmplitudeUtils.trackTimeAfterNotificationArrived. When the intent carries a positive
 * "extra.notification.id", it also calls DbNotification.setClicked with that id and updateAlarms
 * on a new LocalNotification.
 */
package elritec.apps.oneminute.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import elritec.apps.oneminute.analytics.AmplitudeUtils;
import elritec.apps.oneminute.model.notification.DbNotification;
import elritec.apps.oneminute.notification.LocalNotification;

public class PostNotificationDeletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AmplitudeUtils.trackTimeAfterNotificationArrived(context, "Cancel post notification");
        if (intent != null) {
            long notificationId = intent.getLongExtra("extra.notification.id", -1);
            // The default of -1 and a stored id of 0 both fail this check and skip the update.
            if (notificationId > 0) {
                DbNotification.setClicked(notificationId);
                new LocalNotification().updateAlarms(context);
            }
        }
    }
}
