/*
 * Names the keys of a single private SharedPreferences file and wraps its typed reads, presence
 * checks, removal and a boolean toggle. Every helper opens the same file named by
 * SHARED_PREFERENCE_NAME, so any key can be read or written through any of them as long as the
 * same value type is used on both sides.
 */
package elritec.apps.oneminute.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	public static final String SHARED_PREFERENCE_NAME = "1minapp";
    /**
     * Stored values are found only by these exact strings, so changing one leaves any data already
     * saved under the old string unreachable.
     */
    public static final String KEY_MY_HANDLE = "userHandle";
    public static final String KEY_MY_NAME = "userName";
    public static final String KEY_MY_PASSWORD = "myPassword";
    public static final String KEY_MY_EMAIL = "myEmail";

	public static final String KEY_LAST_PUBLIC_FEED_LOAD_MILLIS = "lastPublicFeedLoadMillis";
	public static final String KEY_LAST_FOLLOWING_FEED_LOAD_MILLIS = "lastFollowingFeedLoadMillis";
    public static final String KEY_LAST_MAIN_FEED_LOAD_MILLIS = "lastMainFeedLoadMillis";
	public static final String KEY_LAST_NOTIFICATION_MILLIS = "lastNotificationMillis";
    public static final String KEY_LAST_NOTIFICATION_ARRIVED_MILLIS = "lastNotificationArrivedMillis";
    public static final String KEY_REQUEST_USER_TOKEN = "requestUserToken";
    public static final String KEY_LAST_NOTIFICATION_ID = "lastNotificationId";
    public static final String KEY_LAST_NOTIFICATION_EXPIRED = "lastNotificationExpired";
    /**
     * UpdateInfoManager reads the like, comment and mention counts as ints and adds them into one
     * unread total.
     */
    public static final String KEY_LIKE_NOTIFICATIONS_COUNT = "likeNotificationsCount";
    public static final String KEY_COMMENT_NOTIFICATIONS_COUNT = "commentNotificationsCount";
    public static final String KEY_MENTION_NOTIFICATIONS_COUNT = "mentionNotificationsCount";
    public static final String KEY_DOUBLE_COUNT = "doubleCount";
    public static final String KEY_NUM_FOLLOWERS = "numFollowers";
    /**
     * ShareUtils caches the referral link under this key once it has been fetched; while the key
     * exists, no further network request is made for it.
     */
    public static final String KEY_REFERRAL_LINK = "referralLink";

    public static final String KEY_PHONE_VERIFIED = "twilioPhoneVerified";
    /**
     * Read as an int by UpdateInfoManager, defaulting to 0, and passed straight to its group
     * response callback.
     */
    public static final String KEY_GROUP_RESPONSE_PUSH_COUNT = "groupResponsePushCount";
    public static final String KEY_PHOTO_REQUEST_NOTIFICATIONS_COUNT = "photoReqeustNotificationsCount";

    public static final String KEY_LAST_FIRSTONEMIN_FEED_REQUEST = "lastFirstOneminFeedRequest";
    public static final String KEY_LAST_HOME_FEED_REQUEST = "lastHomeFeedRequest";
    public static final String KEY_LAST_FOLLOWING_FEED_REQUEST = "lastFollowingFeedRequest";
    public static final String KEY_LAST_PUBLIC_FEED_REQUEST = "lastPublicFeedRequest";
    public static final String KEY_LAST_MY_FEED_REQUEST = "lastMyFeedRequest";
    public static final String KEY_LAST_GROUP_FEED_REQUEST = "lastGroupFeedRequest";

    public static final String KEY_LAST_GROUP_NOTIFICATION_IS_FOLLOWING_SENDER = "lastGroupNotificationIsFollowingSender";

    public static final String KEY_ONBOARDING_INTRO_COMPLETED = "onboardingIntroCompleted";
    /**
     * Read by UpdateInfoManager as a boolean defaulting to false and handed to its callback as the
     * tour flag.
     */
    public static final String KEY_ONBOARDING_WORLD_PHOTO_REQUEST_COMPLETED = "onboardingWorldPhotoRequestCompleted";

    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_SERVER_KNOWN_APP_VERSION = "serverKnownAppVersion";
    public static final String KEY_LAST_PROMPTED_UPDATE_VERSION = "lastPromptedUpdateVersion";
    public static final String KEY_GCM_REGISTRATION_ID = "registrationId";
    public static final String KEY_CAMERA_OPEN_MILLIS = "cameraOpenMillis";
    public static final String KEY_LAST_SUBSCRIBE_REQUEST = "lastSubscribeRequest";
    public static final String KEY_USER_PHONE_NUMBER = "userPhoneNumber";
    public static final String KEY_CONTACT_UPLOAD_RETRY_COUNT = "contactUploadRetryCount";
    public static final String KEY_IS_PHONE_NUMBER_UPLOADED = "phoneNumberUploaded";
    public static final String KEY_LIKE_NOTIFICATION_ACK_NEEDED = "likeNotificationAckNeeded";
    public static final String KEY_LIKE_NOTIFICATION_ENABLED = "likeNotificationEnabled";
    public static final String KEY_MY_LIKED_COUNT = "myLikedCount";
    public static final String KEY_ALLOW_CONTACT_UPLOAD = "allowContactUpload";
    public static final String KEY_EYEFIE_IMAGE_FILENAME = "eyefieImageFileName";
    public static final String KEY_ONBOARDING_TOS_AGREED = "onboardingTosAgreed";
    public static final String KEY_COMPLETED_LEGACY_ONBOARDING = "completedOnBoarding";
    public static final String KEY_ACCEPT_PUSH_FROM_EVERYONE = "acceptPushFromEveryone";
    public static final String KEY_USER_ID = "userId";


    /**
     * MODE_PRIVATE limits the file to this app. Within one process the platform returns the same
     * instance for a given name, so repeated calls share one in-memory copy.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Each call returns a fresh editor; nothing it holds is stored until the caller calls apply or
	 * commit on it.
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
	}

    /**
     * Each typed getter returns defaultValue when the key is absent. Reading a key that was stored
     * with a different type throws ClassCastException.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

	public static long getLong(Context context, String key, long defaultValue) {
		return getSharedPreferences(context).getLong(key, defaultValue);
	}

    public static int getInt(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Checks presence only, whatever the stored type. ShareUtils uses it to choose between the
     * cached referral link and a network fetch.
     */
    public static boolean contains(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }

    public static void remove(Context context, String key) {
        // apply writes to disk in the background, but later reads through the shared instance see
        // the removal at once.
        getSharedPreferencesEditor(context).remove(key).apply();
    }

    /**
     * Toggle boolean preference to it's opposite value.
     * E.g. if true --> false; if false --> true
     * @return the newly stored value
     */
    public static boolean toggleBooleanPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key is read as the opposite of defaultValue, so the first toggle stores
        // defaultValue itself. Example: key absent, defaultValue true, so the read gives false,
        // true is stored and true is returned.
        boolean previousValue = preferences.getBoolean(key, !defaultValue);
        preferences.edit().putBoolean(key, !previousValue).apply();
        return !previousValue;
    }
}
