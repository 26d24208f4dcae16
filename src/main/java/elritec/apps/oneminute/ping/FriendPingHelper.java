/*
 * Makes two server calls about another user: a push to a recipient, and a subscribe or unsubscribe
 * toggle. Each call shows an indeterminate progress dialog on the given context, and both
 * callbacks dismiss it on either outcome. On a 400 reply, the body is read as a server error
 * message and shown as a toast. Subscription results are posted on the default EventBus as
 * SubscriptionEvent. A timestamp in shared preferences makes sure only the latest subscribe
 * request produces a success toast and event.
 */
package elritec.apps.oneminute.ping;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.DefaultErrorResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.SubscriptionResponse;
import elritec.apps.oneminute.events.SubscriptionEvent;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class FriendPingHelper {
    private final Context context;
    private final OneMinApis apiCaller;

    /**
     * Each call shows a ProgressDialog on this context, so it needs to be a context that can host
     * a dialog window.
     */
    public FriendPingHelper(Context context) {
        this.context = context;
        apiCaller = OneMinApisUtil.getApisHandler(context);
    }

    public void sendPostPush(final String recipient) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        apiCaller.sendPushToUser(recipient, new Callback<Void>() {
            @Override
            public void success(Void response, Response retroRes) {
                Toast.makeText(context, context.getString(R.string.push_sent_message_format,
                        recipient), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a 400 that came with a response is read as a server message. Other
                // failures, including network errors with no response, are only logged before the
                // dialog closes.
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 400) {
                    DefaultErrorResponse serverError = (DefaultErrorResponse) error.getBodyAs(DefaultErrorResponse.class);
                    Toast.makeText(context, serverError.error, Toast.LENGTH_SHORT).show();
                }
                Logger.error("error sending group push", error);
                progressDialog.dismiss();
            }
        });
    }

    public void subscribe(final String userName, final long userId, final boolean isSubscribe) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // The start time is saved before the request is sent and is captured by the callback. A
        // later call overwrites the stored value, so an earlier response finds a mismatch and
        // stays silent. For example, with requests at 1000 and 1500 ms, the reply to the first
        // sees 1500 stored and skips its toast and event.
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastSubscribeRequest",
                currentTimeMillis).apply();

        Callback<SubscriptionResponse> callback = new Callback<SubscriptionResponse>() {
            @Override
            public void success(SubscriptionResponse response, Response response2) {
                // Each request closes its own dialog, whichever response is the latest.
                progressDialog.dismiss();
                // Only respect the latest response
                if (currentTimeMillis == Preferences.getSharedPreferences(context)
                        .getLong("lastSubscribeRequest", -1)) {
                    // The toast follows the state the server reports, not the isSubscribe that was
                    // requested.
                    if (response.subscribe) {
                        Toast.makeText(context, context.getString(R.string.you_subscribed_to,
                                userName), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.you_unsubscribed_from,
                                userName), Toast.LENGTH_SHORT).show();
                    }
                    EventBus.getDefault().post(new SubscriptionEvent(userId, response.subscribe, null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 400) {
                    DefaultErrorResponse serverError = (DefaultErrorResponse) error.getBodyAs(DefaultErrorResponse.class);
                    Toast.makeText(context, serverError.error, Toast.LENGTH_SHORT).show();
                }
                Logger.error("error subscribe/unsubscribeh", error);
                progressDialog.dismiss();
                // A failure event is posted for every request, not only the latest one. It carries
                // the requested state together with the error.
                EventBus.getDefault().post(new SubscriptionEvent(userId, isSubscribe, error));
            }
        };

        apiCaller.subscribe(userId, isSubscribe, callback);
    }
}
