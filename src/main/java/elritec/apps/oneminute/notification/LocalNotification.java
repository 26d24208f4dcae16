/*
 * Schedules and shows device-local notifications from a list the server returns for the device
 * time zone, kept in the DbNotification store. update() fetches and saves the list, then calls
 * updateAlarms. updateAlarms takes the previous, ongoing and next notification from the store and
 * shows icons for the previous and ongoing ones unless they were clicked. It sets an alarm for the
 * next start and keeps only the first two entries of the shown list. The show and expire receivers
 * call updateAlarms again when their alarms fire, which keeps the cycle going.
 */
package elritec.apps.oneminute.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.gcm.NotificationHelper;
import elritec.apps.oneminute.gcm.OnesignalBroadcastReceiver;
import elritec.apps.oneminute.gcm.PostNotificationDeletedReceiver;
import elritec.apps.oneminute.model.notification.DbNotification;
import elritec.apps.oneminute.model.notification.Notification;
import elritec.apps.oneminute.model.notification.ShowedNotification;
import elritec.apps.oneminute.util.Preferences;

public class LocalNotification {
    private final static String CLASSNAME = LocalNotification.class.getSimpleName();
    /**
     * Intent actions are prefixed with the class's simple name.
     */
    public static final String ACTION_LOCAL_ALARM_EXPIRED = CLASSNAME + ".LOCAL_ALARM_EXPIRED";
    public static final String ACTION_LOCAL_ALARM_TIME = CLASSNAME + ".LOCAL_ALARM_TIME";
    public static final String ACTION_LOCAL_ALARM_DISMISSED = CLASSNAME + ".LOCAL_ALARM_DISMISSED";
    public static final String ACTION_ONGOING_NOTIFICATION = CLASSNAME + ".ONGOING_NOTIFICATION";
    public static final String ACTION_EXPIRED_NOTIFICATION = CLASSNAME + ".EXPIRED_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_ID = "extra.notification.id";
    private static final String TAG = LocalNotification.class.getSimpleName();

    public LocalNotification() {
    }


    /**
     * A status from 200 to 399 replaces the stored list and reschedules alarms; any other status
     * is only logged. A transport failure logs and skips the expired-row cleanup.
     */
    private void loadLocalNotifications(final Context context) {
        Log.d(TAG, "Loading notifications");
        OneMinApisUtil.getApisHandler(context).getNotificationsLocal(
                TimeZone.getDefault().getID(), new Callback<List<Notification>>() {
            @Override
            public void success(List<Notification> items, Response response) {
                if (response != null
                        && response.getStatus() >= 200
                        && response.getStatus() < 400) {
                    Log.d(TAG,
                            "Loaded notifications: " + ( items != null
                                    ? items.size() : "null" )
                    );
                    DbNotification.updateNotifications(items);
                    updateAlarms(context);
                } else {
                    Log.d(TAG,
                            "Failed load notifications: " + ( response != null
                            ? response.getStatus() : "null" )
                    );
                }
                // Runs after every response that reaches success, including unsuccessful statuses.
                clearExpired();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "Loaded notifications failure: " + error.getMessage());
                error.printStackTrace();
            }
        });
    }

    private void clearExpired() {
        new ClearExpiredNotifications().execute();
    }


    /**
     * Marks a notification as clicked so updateAlarms stops showing it. A null or unknown id does
     * nothing; a null context saves the flag but skips rescheduling.
     */
    public void published(Context context, Long id) {
        if (null != id) {
            final DbNotification item = DbNotification.getNotification(id);
            if (null != item) {
                item.isClicked = true;
                item.save();
                if (null != context) {
                    updateAlarms(context);
                }
            }
        }
    }


    public void updateAlarms(Context context) {
        Log.d(TAG, "updateAlarms");
        // A clicked previous or ongoing notification is dropped so its icon is not shown again.
        DbNotification oldN = DbNotification.getPreviousNotification();
        if (null != oldN && oldN.isClicked) {
            Log.d(TAG, "We have old notification, but it is clicked: " + oldN);
            oldN = null;
        }

        DbNotification ongoingN = DbNotification.getOngoingNotification();
        if (null != ongoingN && ongoingN.isClicked) {
            Log.d(TAG, "We have ongoing notification but it is clicked: " + ongoingN);
            ongoingN = null;
        }

        DbNotification nextN = DbNotification.getNextNotification();
        if (null != oldN) {
            Log.d(TAG, "Show old notification icon: " + oldN);
            showNotificationIcon(context, oldN, false);
        }
        if (null != ongoingN) {
            Log.d(TAG, "Show ongoing notification icon: " + ongoingN);
            showNotificationIcon(context, ongoingN, true);
            // Makes sure the shared ActiveNotification exists and refreshes it from the server.
            ActiveNotification.getInstance(context);
        }
        if (null != nextN) {
            Log.d(TAG, "Create alarm for next notification: " + nextN);
            createShowAlarm(context, nextN);
        }
        // Trimming runs last, so icons shown just above are counted.
        hideOldNotifications(context);
    }

    /**
     * Example: with five shown entries, those at indexes 2, 3 and 4 lose their status-bar icon and
     * are deleted from the store; with two or fewer nothing happens.
     */
    private void hideOldNotifications(Context context) {
        List<ShowedNotification> notifications = ShowedNotification.getShowedNotifications();
        if (null != notifications && notifications.size() > 2) {
            for (int i = 2; i < notifications.size(); i++) {
                final ShowedNotification n = notifications.get(i);
                final Long id = n.getShowedId();
                NotificationHelper.hide(context, Long.toString(id),
                        OnesignalBroadcastReceiver.NOTIFICATION_ID_POST_NOTIFICATION);
                n.delete();
            }
        }
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT cancels the previous show PendingIntent, so only the
     * latest next-notification alarm can fire. RTC_WAKEUP takes startDate as wall-clock
     * milliseconds and wakes the device.
     */
    private void createShowAlarm(Context context, DbNotification item) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = showPendingIntent(context);
        am.set(AlarmManager.RTC_WAKEUP, item.startDate, pIntent);
        Log.d(TAG, "Create show alarm for: " + item);
    }

    private void showNotificationIcon(Context context, DbNotification item, boolean isOngoing) {
        ActiveNotification.getInstance(context);
        // Records the id and start time with commit, which writes before the icon is posted.
        Preferences
                .getSharedPreferencesEditor(context)
                .putLong("lastNotificationId", item.getId())
                .putLong("lastNotificationArrivedMillis", item.startDate)
                .commit();

        final Intent intent = CameraActivity.createCameraIntentForGlobalFeed(
                context,item.getId(), item.expireDate);
        // The action keeps the tap intents of ongoing and expired icons apart.
        intent.setAction(isOngoing ? ACTION_ONGOING_NOTIFICATION: ACTION_EXPIRED_NOTIFICATION);
        final Intent deleteIntent = new Intent(context, PostNotificationDeletedReceiver.class);
        deleteIntent.putExtra(EXTRA_NOTIFICATION_ID, item.getId());
        deleteIntent.setAction(ACTION_LOCAL_ALARM_DISMISSED);
        // The tap PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so icons sharing an
        // action share the extras of the latest call. The delete PendingIntent has the notification
        // id as its request code, so each icon's dismissal marks its own minute.
        new NotificationHelper(context).putNotification(
                Long.toString(item.getId()),
                OnesignalBroadcastReceiver.NOTIFICATION_ID_POST_NOTIFICATION,
                "oneminute",
                context.getString(R.string.oneminute_local_notification_message),
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT),
                PendingIntent.getBroadcast(context, item.getId().intValue(), deleteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT),
                true
        );
        // Only an ongoing notification gets an alarm at its expiry time.
        if (isOngoing) {
            createExpireAlarm(context, item);
        }
        // Recorded as shown so that hideOldNotifications can trim it later.
        ShowedNotification.show(item.getId());
        Log.d(TAG, "Show notification icon for: " + item);
    }

    private void createExpireAlarm(Context context, DbNotification item) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = expiredPendingIntent(context, item);
        am.set(AlarmManager.RTC_WAKEUP, item.expireDate, pIntent);
        Log.d(TAG, "Create expire alarm for: " + item);
    }

    /**
     * Like the show alarm, request code 0 with FLAG_CANCEL_CURRENT leaves one live expire alarm,
     * carrying the latest notification's id. Its receiver class and action differ from the show
     * alarm's, so the two do not replace each other.
     */
    private PendingIntent expiredPendingIntent(Context context, DbNotification item) {
        Intent i = new Intent(context, LocalNotificationExpiredReceiver.class);
        i.setAction(ACTION_LOCAL_ALARM_EXPIRED);
        i.putExtra(EXTRA_NOTIFICATION_ID, item.getId());
        return PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent showPendingIntent(Context context) {
        Intent i = new Intent(context, LocalNotificationShowReceiver.class);
        i.setAction(ACTION_LOCAL_ALARM_TIME);
        return PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }



    /**
     * Public entry point: fetch from the server, then store the list and reschedule.
     */
    public void update(Context context) {
        loadLocalNotifications(context);
    }


    private class ClearExpiredNotifications extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Drops notifications that expired more than three days ago
            long expireTime = System.currentTimeMillis() - 3*24*60*60*1000;
            // 3*24*60*60*1000 is 259,200,000 ms, which fits in an int, so the product does not
            // overflow before it is subtracted from the long time.
            DbNotification.deleteAll(DbNotification.class,
                    "expire_date < ?",
                    Long.toString(expireTime));
            return null;
        }
    }

}
