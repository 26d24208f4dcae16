/*
 * Reads cached counters and flags from Preferences and reports them to a Callback synchronously,
 * on the calling thread, without any network request. requestInfo calls the callback in a fixed
 * order: group response pushes, photo requests with the tour flag, total unread notifications, and
 * finally the finished signal.
 */
package elritec.apps.oneminute.util;

import android.content.Context;

public class UpdateInfoManager {

    public interface Callback {
        void onHandlePhotoRequests(int photoRequestsCount, boolean shouldHandleTour);
        void onHandleGroupResponsePushes(int groupResponsePushCount);
        void onHandleNotifications(int unreadNotificationsCount);
        void onRequestInfoFinished();
    }

    private final Callback callback;
    private final Context context;

    public UpdateInfoManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void requestInfo() {
        Logger.debug("start requesting info...");

        int groupPushCount = Preferences.getInt(context, Preferences.KEY_GROUP_RESPONSE_PUSH_COUNT, 0);
        callback.onHandleGroupResponsePushes(groupPushCount);

        int photoRequestsCount = Preferences.getInt(context, Preferences.KEY_PHOTO_REQUEST_NOTIFICATIONS_COUNT, 0);
        // The tour flag is the stored onboarding completion flag, which is false when the key is
        // absent.
        boolean shouldHandleTour = Preferences.getBoolean(context, Preferences.KEY_ONBOARDING_WORLD_PHOTO_REQUEST_COMPLETED, false);
        callback.onHandlePhotoRequests(photoRequestsCount, shouldHandleTour);

        int mentionCount = Preferences.getInt(context, Preferences.KEY_MENTION_NOTIFICATIONS_COUNT, 0);
        int commentCount = Preferences.getInt(context, Preferences.KEY_COMMENT_NOTIFICATIONS_COUNT, 0);
        int likeCount = Preferences.getInt(context, Preferences.KEY_LIKE_NOTIFICATIONS_COUNT, 0);
        // Missing keys count as 0. Example: 2 likes, 1 comment and 0 mentions report 3.
        int unreadNotificationsCount = likeCount + commentCount + mentionCount;
        callback.onHandleNotifications(unreadNotificationsCount);

        // Always called last, after the three handlers above have returned.
        callback.onRequestInfoFinished();
    }
}
