/*
 * Runs LocalNotification.updateAlarms again when the expire alarm fires, so icons and the next
 * alarm are recomputed from the store; other actions and null intents are ignored.
 */
package elritec.apps.oneminute.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationExpiredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            if (LocalNotification.ACTION_LOCAL_ALARM_EXPIRED.equals(intent.getAction())) {
                new LocalNotification().updateAlarms(context);
            }
        }
    }
}
