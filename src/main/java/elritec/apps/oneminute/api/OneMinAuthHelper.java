/*
 * Keeps the device's account credentials and push token in shared preferences in step with the
 * server. register creates an account and stores the returned id and session token under the keys
 * the request interceptor reads, after which isUserRegistered turns true and requests carry an
 * Authorization header. updateNotificationToken and sendNotificationAckIfNecessary each send one
 * call and record the outcome locally only when it succeeds; the token result is also posted on
 * the default EventBus.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.ThreeMinApplication;
import elritec.apps.oneminute.onboarding.GcmRegistrationEvent;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class OneMinAuthHelper {

    private Context context;

    public OneMinAuthHelper(Context context) {
        this.context = context;
    }

    /**
     * True only if both userId and requestUserToken are non-empty, the same test OneMinApisUtil
     * applies before adding the Authorization header.
     */
    public boolean isUserRegistered() {
        final SharedPreferences prefs = Preferences.getSharedPreferences(context);
        return (prefs.getString("userId", "").length() > 0 && prefs
                .getString("requestUserToken", "").length() > 0);
    }

    /**
     * The context argument is used only to read the app version; the stored context supplies the
     * API handler and preferences. callback may be null, in which case the result is only stored.
     */
    public void register(Context context, final Callback<User> callback) {
        final String language = Locale.getDefault().getLanguage();
        final OneMinApis apis = OneMinApisUtil.getApisHandler(this.context);

        apis.register("android", language, ThreeMinApplication.getAppVersion(context),
                new Callback<User>() {

                    @Override
                    public void success(User user, Response response) {
                        // Credentials are committed before the caller's callback runs, so code in
                        // that callback already sees isUserRegistered return true.
                        Preferences.getSharedPreferencesEditor(OneMinAuthHelper.this.context)
                                .putString("userId", user.getId())
                                .putString("requestUserToken", user
                                        .getSessionToken()).commit();
                        if (callback != null) {
                            callback.success(user, response);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (callback != null) {
                            callback.failure(retrofitError);
                        }
                    }
                });
    }

    /**
     * The token is saved under registrationId only after the server accepts it; on failure nothing
     * is stored. Either way a GcmRegistrationEvent carrying true or false is posted.
     */
    public void updateNotificationToken(final String registrationId) {

        final OneMinApis apis = OneMinApisUtil.getApisHandler(context);
        apis.updateNotificationToken(registrationId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Preferences.getSharedPreferencesEditor(context).putString(
                        "registrationId", registrationId).commit();
                Logger.debug("Gcm registrationId is successfully uploaded.");
                EventBus.getDefault().post(new GcmRegistrationEvent(true));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.warn("Failed to update notification token. Error: " + error);
                EventBus.getDefault().post(new GcmRegistrationEvent(false));
            }
        });
    }


    public void sendNotificationAckIfNecessary() {
        final SharedPreferences preferences = Preferences.getSharedPreferences(context);
        // Does nothing unless likeNotificationAckNeeded is set; the flag is cleared only after a
        // successful ack.
        if (preferences.getBoolean("likeNotificationAckNeeded", false)) {
            final OneMinApis apis = OneMinApisUtil.getApisHandler(context);
            apis.notificationAck(new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    Preferences.getSharedPreferencesEditor(context).putBoolean(
                            "likeNotificationAckNeeded", false).commit();
                    Logger.debug("ackack");
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failure is only logged, so the flag stays true and the next call sends the
                    // ack again.
                    Logger.error("Failed to send ack for notification", error);
                }
            });
        }

    }
}
