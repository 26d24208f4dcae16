/*
 * Marked deprecated, this GCM listener turns a push payload's "tag" field into one of several
 * notifications, each under a fixed id from the constants below. The tag picks the branch.
 * "message" supplies the text and defaults to an empty string. Some branches also read "post_id",
 * "notification_id", "expire_time_in_millis" or "doubles". Besides the notifications, it saves a
 * few SharedPreferences values and logs an Amplitude event for posts.
 */
package elritec.apps.oneminute.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.amplitude.api.Amplitude;
import com.google.android.gms.gcm.GcmListenerService;

import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

@Deprecated
public class OneminGcmListenerService extends GcmListenerService {

	/**
	 * A branch that reuses an id replaces whatever notification currently holds it, as the two
	 * comment branches do with 104.
	 */
	private static final int NOTIFICATION_ID_DEV_UNKNOWN = 900;
	public static final int NOTIFICATION_ID_POST_NOTIFICATION = 100;
	private static final int NOTIFICATION_ID_LIKE_NOTIFICATION = 101;
	private static final int NOTIFICATION_ID_ONBOARDING_NOTIFICATION = 102;
	private static final int NOTIFICATION_ID_PING_NOTIFICATION = 103;
	private static final int NOTIFICATION_ID_COMMENTED_NOTIFICATION = 104;
	private static final int NOTIFICATION_ID_REFERRAL_NOTIFICATION = 105;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		String tag = data.getString("tag");
		// A push with a missing or empty tag is logged and dropped.
		if (tag == null || tag.isEmpty()) {
			Logger.debug("Push with no tag " + tag);
			return;
		}
		String msg = data.getString("message", "");

		if (tag.equals("post")) {
			//we got a photo posting push notification!
			long expireTimeInMillis = Long.parseLong(data.getString("expire_time_in_millis"));
			// Both values arrive as strings; a missing or non-numeric one throws
			// NumberFormatException before anything is shown.
			long notificationId = Long.parseLong(data.getString("notification_id"));
			// commit writes synchronously, so lastNotificationId is saved before the notification
			// tagged with it appears; OnesignalBroadcastReceiver.cancelPostNotifications reads
			// that value back to find the tag.
			Preferences.getSharedPreferencesEditor(this).putLong("lastNotificationId", notificationId)
					.putLong("lastNotificationArrivedMillis", System.currentTimeMillis())
					.commit();
			Intent intent = CameraActivity.createCameraIntentForGlobalFeed(this, notificationId, expireTimeInMillis);
			// The notification_id string becomes the tag, for example "42" with id 100, so post
			// pushes with different ids do not replace each other. Dismissing one broadcasts to
			// PostNotificationDeletedReceiver.
			new NotificationHelper(this).putNotification(data.getString("notification_id"), NOTIFICATION_ID_POST_NOTIFICATION, "oneminute", msg,
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT),
					PendingIntent.getBroadcast(this, 0, new Intent(this, PostNotificationDeletedReceiver.class), 0),
					true);

			Amplitude.logEvent("Receive post notification");

		} else if (tag.equals("like")) {
			String postUniqueIdentifier = data.getString("post_id");
			new NotificationHelper(this).putNotification(
					NOTIFICATION_ID_LIKE_NOTIFICATION,
					"oneminute",
					msg,
					createDetailsViewPendingIntent(postUniqueIdentifier, NOTIFICATION_ID_LIKE_NOTIFICATION));
			// The flag is written through the application context, and commit returns only after
			// the write.
			Preferences.getSharedPreferencesEditor(getApplicationContext()).putBoolean("likeNotificationAckNeeded", true).commit();
		} else if (tag.equals("onboarding")) {
			long expireTimeInMillis = Long.MAX_VALUE; //push for onboarding doesn't have expiration time
			Intent intent = CameraActivity.createOnboardingPostCameraIntent(this);
			// The tag is "9223372036854775807", the text of Long.MAX_VALUE, so every onboarding
			// push shares one tag and replaces the last. Request code 102 keeps this PendingIntent
			// separate from ones made with request code 0.
			new NotificationHelper(this).putNotification(Long.toString(expireTimeInMillis), NOTIFICATION_ID_ONBOARDING_NOTIFICATION, "oneminute", msg,
					PendingIntent.getActivity(this, NOTIFICATION_ID_ONBOARDING_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT),
					PendingIntent.getBroadcast(this, 0, new Intent(this, PostNotificationDeletedReceiver.class), 0),
					true);

		} else if (tag.equals("ping")) {
			Intent intent = new Intent(this, HomeActivity.class);

			// Ignores the payload message and always shows "Ping test"; tapping opens
			// HomeActivity.
			new NotificationHelper(this).putNotification(NOTIFICATION_ID_PING_NOTIFICATION, "oneminute", "Ping test",
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		} else if (tag.equals("comment")) {
			String postUniqueIdentifier = data.getString("post_id");
			new NotificationHelper(this).putNotification(NOTIFICATION_ID_COMMENTED_NOTIFICATION,
					"oneminute", "Someone commented on your post!", createDetailsViewPendingIntent(postUniqueIdentifier, NOTIFICATION_ID_COMMENTED_NOTIFICATION));
			//TODO show number of comments

		} else if (tag.equals("comment_on_same_post")) {
			String postUniqueIdentifier = data.getString("post_id");
			// Shares id 104 with the "comment" branch, so either kind replaces the other.
			new NotificationHelper(this).putNotification(NOTIFICATION_ID_COMMENTED_NOTIFICATION,
					"oneminute", "Someone commented on the post you also commented", createDetailsViewPendingIntent(postUniqueIdentifier, NOTIFICATION_ID_COMMENTED_NOTIFICATION));
			//TODO show number of comments

		} else if (tag.equals("user_referred")) {
			Intent intent = new Intent(this, HomeActivity.class).putExtra("homeActivity:friendJoined", true);

			new NotificationHelper(this).putNotification(NOTIFICATION_ID_REFERRAL_NOTIFICATION, "oneminute", "Congrats! You just referred a friend! \uD83D\uDC6F",
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			// Overwrites doubleCount with the "doubles" value; a missing or non-numeric value
			// throws NumberFormatException.
			Preferences.getSharedPreferencesEditor(this).putInt("doubleCount", Integer.parseInt(data.getString("doubles"))).commit();

		} else {
			// Any other tag only logs an error and shows nothing.
			Logger.error("Unknown tag " + tag);
		}
	}

	/**
	 * Builds a back stack with Home under Comments, so Back from the details screen returns to
	 * Home. The notification id is the request code, so each notification keeps its own post.
	 */
	private PendingIntent createDetailsViewPendingIntent(String postUniqueIdentifier, int notificationId) {
		return TaskStackBuilder.create(this)
				.addNextIntent(new Intent(this, HomeActivity.class))
				.addNextIntent(CommentsActivity.intentForDetailWithId(this, postUniqueIdentifier, false))
				.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
