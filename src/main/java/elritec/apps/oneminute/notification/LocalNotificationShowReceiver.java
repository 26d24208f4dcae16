/*
 * Runs LocalNotification.updateAlarms again when the show alarm fires, so the newly started
 * notification is shown and the next alarm set; other actions and null intents are ignored.
 */
package elritec.apps.oneminute.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationShowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            if (LocalNotification.ACTION_LOCAL_ALARM_TIME.equals(intent.getAction())) {
                new LocalNotification().updateAlarms(context);
            }
        }
    }
}
