/*
 * Receives push broadcasts, takes the payload out of the "custom" JSON string, and shows a
 * notification chosen by its "tag". onReceive parses only the shared fields, which are the nested
 * "a" object with "tag" and "message". It hands the rest to handleNotification, which reads the
 * per-tag fields, posts through NotificationHelper, raises SharedPreferences counters and posts
 * EventBus events. The "group_response_push" tag hands off to
 * DownloadImageAndPostNotificationService, which fetches the image on its worker thread.
 * cancelPostNotifications removes the post notifications that the "post" and "group_post" branches
 * create.
 */
package elritec.apps.oneminute.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.PushNotificationReceivedEvent;
import elritec.apps.oneminute.events.SubscriptionPushNotificationReceivedEvent;
import elritec.apps.oneminute.friends.AddFriendsActivity;
import elritec.apps.oneminute.friends.ManageFollowersActivity;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class OnesignalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Id 100 is also used by cancelPostNotifications, and 106 by
     * DownloadImageAndPostNotificationService.
     */
    public static final int NOTIFICATION_ID_POST_NOTIFICATION = 100;
    public static final int NOTIFICATION_ID_FRIEND_FOUND = 200;
    public static final int NOTIFICATION_GROUP_POST_RESPONSE_NOTIFICATION = 106;
    public static final int NOTIFICATION_ID_SUBSCRIPTION_POST = 107;
    private static final int NOTIFICATION_ID_DEV_UNKNOWN = 900;
    private static final int NOTIFICATION_ID_LIKE_NOTIFICATION = 101;
    private static final int NOTIFICATION_ID_ONBOARDING_NOTIFICATION = 102;
    private static final int NOTIFICATION_ID_PING_NOTIFICATION = 103;
    private static final int NOTIFICATION_ID_COMMENTED_NOTIFICATION = 104;
    private static final int NOTIFICATION_ID_REFERRAL_NOTIFICATION = 105;

    @Override
    public void onReceive(Context context, Intent comingIntent) {
        // Any of these lands in the catch below, which logs and drops the push: a missing "data"
        // bundle, a missing or malformed "custom" string, or an absent "a", "tag" or "message".
        // The "message" field is therefore required even for tags that ignore it.
        Bundle dataBundle = comingIntent.getBundleExtra("data");
        JSONObject data;
        String tag;
        String message;
        try {
            // Expected shape inside "custom": {"a": {"tag": ..., "message": ..., plus per-tag
            // fields}}.
            data = new JSONObject(dataBundle.getString("custom"))
                    .getJSONObject("a");
            tag = data.getString("tag");
            message = data.getString("message");
        } catch (Exception e) {
            Logger.error("Onesignal", "Failed to parse parameter/tag", e);
            return;
        }
        // Only an empty tag is caught here, because getString throws on a missing key rather than
        // returning null.
        if (TextUtils.isEmpty(tag)) {
            Logger.warn("Push with no tag " + tag);
            return;
        }
        try {
            // A JSONException from a missing per-tag field is logged here; any steps of the branch
            // before the failing read have already run.
            handleNotification(context, tag, message, data);
        } catch (JSONException e) {
            Logger.error("Onesignal", "Failed to handle notification data", e);
        }
    }

    private void handleNotification(Context context, String tag, String message, JSONObject data) throws JSONException {
        if (tag.equals("post")) {
            //we got a photo posting push notification!
            long expireTimeInMillis = Long.parseLong(data.getString("expire_time_in_millis"));
            // Saved with commit rather than apply, so lastNotificationId is written before the
            // tagged notification appears; cancelPostNotifications relies on it to rebuild the
            // tag.
            long notificationId = Long.parseLong(data.getString("notification_id"));
            Preferences.getSharedPreferencesEditor(context).putLong("lastNotificationId", notificationId)
                    .putLong("lastNotificationArrivedMillis", System.currentTimeMillis())
                    .commit();
            Intent intent = CameraActivity.createCameraIntentForGlobalFeed(context, notificationId, expireTimeInMillis);
            // Example: notification_id "42" yields tag "42" with id 100, the same pair that
            // cancelPostNotifications later rebuilds from lastNotificationId.
            new NotificationHelper(context).putNotification(data.getString("notification_id"), NOTIFICATION_ID_POST_NOTIFICATION, "oneminute", message,
                    PendingIntent.getActivity(context, NOTIFICATION_ID_POST_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, PostNotificationDeletedReceiver.class), 0),
                    true);

            Amplitude.logEvent("Receive post notification");
        } else if (tag.equals("group_post")) {
            long expireTimeInMillis = Long.parseLong(data.getString("expire_time_in_millis"));
            long notificationId = Long.parseLong(data.getString("group_notification_id"));
            boolean isFollowingSender = data.getBoolean("following_user");
            String senderId = data.getString("sender_id");
            String senderHandle = data.getString("sender_handle");
            // photoReqeustNotificationsCount is read and written back plus one, so 2 becomes 3.
            // lastNotificationId is left untouched here.
            Preferences.getSharedPreferencesEditor(context).putBoolean("lastGroupNotificationIsFollowingSender", isFollowingSender)
                    .putLong("lastNotificationArrivedMillis", System.currentTimeMillis())
                    .putInt("photoReqeustNotificationsCount", Preferences.getInt(context, "photoReqeustNotificationsCount", 0) + 1)
                    .apply();
            EventBus.getDefault().post(new PushNotificationReceivedEvent());
            Intent intent = CameraActivity.createGroupPostCameraIntent(context, expireTimeInMillis, notificationId, senderId, senderHandle);
            // Untagged, so it replaces any earlier untagged id-100 notification and is removed by
            // the plain cancel(100) in cancelPostNotifications.
            new NotificationHelper(context).putNotification(null, NOTIFICATION_ID_POST_NOTIFICATION, "oneminute", message,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, PostNotificationDeletedReceiver.class), 0),
                    true);
        } else if (tag.equals("like")) {
            String postUniqueIdentifier = data.getString("post_id");
            // For likes, isPrivate is always true.
            new NotificationHelper(context).putNotification(
                    NOTIFICATION_ID_LIKE_NOTIFICATION,
                    "oneminute",
                    message,
                    createDetailsViewPendingIntent(context, postUniqueIdentifier, true, NOTIFICATION_ID_LIKE_NOTIFICATION));
            // Both writes go through one editor; likeNotificationsCount goes from n to n+1.
            Preferences.getSharedPreferencesEditor(context).putBoolean("likeNotificationAckNeeded", true)
                    .putInt("likeNotificationsCount", Preferences.getInt(context, "likeNotificationsCount", 0) + 1)
                    .apply();
            EventBus.getDefault().post(new PushNotificationReceivedEvent());
        } else if (tag.equals("onboarding")) {
            long expireTimeInMillis = Long.MAX_VALUE; //push for onboarding doesn't have expiration time
            Intent intent = CameraActivity.createOnboardingPostCameraIntent(context);
            // Every onboarding push shares tag "9223372036854775807" and id 102, so a new one
            // replaces the old.
            new NotificationHelper(context).putNotification(Long.toString(expireTimeInMillis), NOTIFICATION_ID_ONBOARDING_NOTIFICATION, "oneminute", message,
                    PendingIntent.getActivity(context, NOTIFICATION_ID_ONBOARDING_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, PostNotificationDeletedReceiver.class), 0),
                    true);
        } else if (tag.equals("ping")) {
            Intent intent = new Intent(context, HomeActivity.class);

            // Ignores the payload message and shows "Ping test".
            new NotificationHelper(context).putNotification(NOTIFICATION_ID_PING_NOTIFICATION, "oneminute", "Ping test",
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (tag.equals("comment")) {
            String postUniqueIdentifier = data.getString("post_id");
            // comment.is_private is read while the arguments are built, so a missing "comment"
            // object or flag throws before anything is shown or counted.
            new NotificationHelper(context).putNotification(NOTIFICATION_ID_COMMENTED_NOTIFICATION,
                    "oneminute", message, createDetailsViewPendingIntent(context, postUniqueIdentifier, data.getJSONObject("comment").getBoolean("is_private"), NOTIFICATION_ID_COMMENTED_NOTIFICATION));
            //TODO show number of comments

            Preferences.getSharedPreferencesEditor(context).putInt("commentNotificationsCount", Preferences.getInt(context, "commentNotificationsCount", 0) + 1).apply();
            EventBus.getDefault().post(new PushNotificationReceivedEvent());
        } else if (tag.equals("comment_on_same_post")) {
            String postUniqueIdentifier = data.getString("post_id");
            // Reuses id 104, so it replaces a "comment" notification and the reverse, but it
            // counts into mentionNotificationsCount.
            new NotificationHelper(context).putNotification(NOTIFICATION_ID_COMMENTED_NOTIFICATION,
                    "oneminute", message, createDetailsViewPendingIntent(context, postUniqueIdentifier, data.getJSONObject("comment").getBoolean("is_private"), NOTIFICATION_ID_COMMENTED_NOTIFICATION));
            //TODO show number of comments

            Preferences.getSharedPreferencesEditor(context).putInt("mentionNotificationsCount", Preferences.getInt(context, "mentionNotificationsCount", 0) + 1).apply();
            EventBus.getDefault().post(new PushNotificationReceivedEvent());
        } else if (tag.equals("user_referred")) {
            Intent intent = new Intent(context, HomeActivity.class).putExtra("homeActivity:friendJoined", true);

            new NotificationHelper(context).putNotification(NOTIFICATION_ID_REFERRAL_NOTIFICATION, "oneminute", message,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // The string "doubles" is parsed and overwrites doubleCount; commit writes
            // synchronously.
            Preferences.getSharedPreferencesEditor(context).putInt("doubleCount", Integer.parseInt(data.getString("doubles"))).commit();
        } else if (tag.equals("group_response_push")) {
            // image_url is required here even though the service accepts a null URL. getLong also
            // accepts a numeric string for post_id.
            DownloadImageAndPostNotificationService.start(context, message, data.getString("image_url"), data.getLong("post_id"));
        } else if (tag.equals("following")) {
            boolean isMutualFollow = data.getBoolean("is_mutual_follow");
            Intent intent;
            if (isMutualFollow) {
                intent = new Intent(context, ManageFollowersActivity.class);
            } else {
                intent = new Intent(context, AddFriendsActivity.class);
            }
            // Posted under id 106, the same id DownloadImageAndPostNotificationService uses, so a
            // follow notification and a response notification replace each other.
            new NotificationHelper(context).putNotification(NOTIFICATION_GROUP_POST_RESPONSE_NOTIFICATION, "oneminute", message,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (tag.equals("subscription_push")) {
            String userId = data.getString("user_id");
            new NotificationHelper(context).putNotification(NOTIFICATION_ID_SUBSCRIPTION_POST,
                    "oneminute", message, createDetailsViewPendingIntent(context, userId));

            // Adds to mentionNotificationsCount, the same counter that comment_on_same_post
            // raises.
            Preferences.getSharedPreferencesEditor(context).putInt("mentionNotificationsCount", Preferences.getInt(context, "mentionNotificationsCount", 0) + 1).apply();
            // The event carries the same user_id that the notification opens.
            EventBus.getDefault().post(new SubscriptionPushNotificationReceivedEvent(data.getString("user_id")));
        } else {
            Logger.error("Unknown tag " + tag);
        }
    }

    /**
     * Home sits under the full-screen photos screen, so Back returns to Home; every subscription
     * push uses request code 0.
     */
    private PendingIntent createDetailsViewPendingIntent(Context context, String userId) {
        return TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, HomeActivity.class))
                .addNextIntent(FullScreenPhotosActivity.createIntentForUser(context, userId))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The notification id is the request code, so the like and the comment notifications each keep
     * their own post.
     */
    private PendingIntent createDetailsViewPendingIntent(Context context, String postUniqueIdentifier, boolean isPrivate, int notificationId) {
        // Home is added first, so Back from the comment details returns to Home.
        return TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, HomeActivity.class))
                .addNextIntent(CommentsActivity.intentForDetailWithId(context, postUniqueIdentifier, isPrivate))
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels both forms of post notification: the untagged id-100 one from group_post, and the
     * one tagged with the last stored post id. Example: lastNotificationId 42 cancels tag "42"
     * with id 100. Only the most recently stored tag is cancelled.
     */
    public static void cancelPostNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_POST_NOTIFICATION);
        long lastNotificationId = Preferences.getLong(context, "lastNotificationId", 0);
        notificationManager.cancel(Long.toString(lastNotificationId), NOTIFICATION_ID_POST_NOTIFICATION);
    }
}
