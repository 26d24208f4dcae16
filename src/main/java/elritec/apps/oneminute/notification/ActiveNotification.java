/*
 * Tracks whether a server-side active notification is open to the user: a known id that has not
 * been marked published and whose expiry is still in the future. The expiry, latest id and last
 * published id persist in default SharedPreferences. The constructor first loads them, computes
 * the status and posts an ActiveNotificationEvent, then asks the server for the current
 * notification; its reply updates the same fields and posts again. getInstance keeps one shared
 * instance and refetches on every later call, and published marks the current id as used.
 */
package elritec.apps.oneminute.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.model.notification.Notification;
import elritec.apps.oneminute.util.Preferences;

public class ActiveNotification {
    private final SharedPreferences mSettings;
    /**
     * Preference keys for the three persisted values; each reads back as -1 when unset.
     */
    private static final String PREF_ACTIVE_EXPIRED_AT =  "pref.notification.active.expiredat";
    private static final String PREF_ACTIVE_LAST_PUBLISHED_ID = "pref.notification.active.last.published.id";
    private static final String PREF_ACTIVE_LAST_ID = "pref.notification.active.last.id";

    private static ActiveNotification sInstance;

    /**
     * Derived only by update(); it stays false until then.
     */
    private boolean isActive = false;
    private long expiredAt;
    private long lastId;
    private long lastPublishedId;


    public ActiveNotification(Context context) {
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        loadLastState();
        loadNotification(context);
    }

    /**
     * The first call builds the instance, which loads the saved state and fetches; each later call
     * only refetches on the existing instance.
     */
    public static ActiveNotification getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new ActiveNotification(context);
        } else {
            sInstance.loadNotification(context);
        }
        return sInstance;
    }

    /**
     * Example: lastId 42, lastPublishedId 41 and expiredAt one minute ahead give true. After
     * published(), lastPublishedId becomes 42 and the result is false. The default -1 for lastId
     * always fails the first test.
     */
    public void update() {
        isActive = lastId > 0
                && lastId != lastPublishedId
                && expiredAt > System.currentTimeMillis();
    }


    public void reload(Context context) {
        loadNotification(context);
    }

    private void loadLastState() {
        expiredAt = mSettings.getLong(PREF_ACTIVE_EXPIRED_AT, -1);
        lastPublishedId = mSettings.getLong(PREF_ACTIVE_LAST_PUBLISHED_ID, -1);
        lastId = mSettings.getLong(PREF_ACTIVE_LAST_ID, -1);
        update();
        // Subscribers learn the saved state at once, before any server reply.
        notifyStatus();
    }

    private void notifyStatus() {
        ActiveNotificationEvent status = new ActiveNotificationEvent(isActive, expiredAt);
        EventBus.getDefault().post(status);
    }

    /**
     * Status 204 or a null response clears the id to -1. Status 200 with a body stores the id
     * (also under "lastNotificationId" in the app preferences) and its expiry. Other statuses
     * change nothing, yet the status is still recomputed and posted. A failed request only prints
     * the error and posts nothing.
     */
    private void loadNotification(final Context context) {
        OneMinApisUtil.getApisHandler(context).getNotificationsActive(new Callback<Notification>() {
            @Override
            public void success(Notification item, Response response) {
                if (null != response) {
                    if (response.getStatus() == 204) {
                        updateLastId(-1);
                    } else if (response.getStatus() == 200) {
                        if (null != item) {
                            updateLastId(item.getId());
                            Preferences.getSharedPreferencesEditor(context)
                                    .putLong("lastNotificationId", item.getId())
                                    .apply();
                            updateExpired(item.getExpireTime());
                        }
                    }
                } else {
                    updateLastId(-1);
                }
                update();
                notifyStatus();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }

    private void updateLastId(long id) {
        lastId = id;
        mSettings.edit().putLong(PREF_ACTIVE_LAST_ID, lastId).apply();
    }

    private void updateExpired(long value) {
        expiredAt = value;
        mSettings.edit().putLong(PREF_ACTIVE_EXPIRED_AT, expiredAt).apply();
    }

    public boolean isActive() {
        return isActive;
    }

    public long getExpiredAt() {
        return expiredAt;
    }

    /**
     * Marks the current id as published; with no known id (lastId not above 0) it does nothing.
     */
    public void published() {
        if (lastId > 0) {
            lastPublishedId = lastId;
            mSettings.edit().putLong(PREF_ACTIVE_LAST_PUBLISHED_ID, lastId).apply();
            update();
            notifyStatus();
        }
    }

    /**
     * Acts only when the given id is the current one and is not yet published, so stale or
     * repeated ids post no event. The comparison id == lastId unboxes the Long, so it compares
     * values.
     */
    public void published(final Long id) {
        if (lastId > 0 && null != id && id == lastId && lastPublishedId != id) {
            lastPublishedId = lastId;
            mSettings.edit().putLong(PREF_ACTIVE_LAST_PUBLISHED_ID, lastId).apply();
            update();
            notifyStatus();
        }
    }

    /**
     * Snapshot posted on the bus: the derived active flag and the stored expiry time.
     */
    public static class ActiveNotificationEvent {
        private boolean status;
        private long expiredAt;

        public ActiveNotificationEvent(boolean status, long expiredAt) {
            this.status = status;
            this.expiredAt = expiredAt;
        }

        public boolean getStatus() {
            return status;
        }

        public long getExpiredAt() {
            return expiredAt;
        }
    }
}
