/*
 * Shows a notification that opens one post in the full-screen photo screen, with an optional
 * picture fetched from the network first. start packs the message, image URL and post id into
 * extras and starts the service. onHandleIntent runs on the IntentService worker thread, so the
 * blocking download in downloadBitmap stays off the main thread. After posting, it raises the
 * groupResponsePushCount preference by one and posts a PushNotificationReceivedEvent on the
 * default EventBus.
 */
package elritec.apps.oneminute.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import elritec.apps.oneminute.events.PushNotificationReceivedEvent;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class DownloadImageAndPostNotificationService extends IntentService {

    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_POST_ID = "post_id";
    private static final String KEY_MESSAGE = "message";

    /**
     * A null optionalImageUrl is stored as is; downloadBitmap then cannot parse it, and the
     * notification is shown without a picture.
     */
    public static void start(Context context, String message, String optionalImageUrl, long postId) {
        Intent intent = new Intent(context, DownloadImageAndPostNotificationService.class)
                .putExtra(KEY_IMAGE_URL, optionalImageUrl)
                .putExtra(KEY_POST_ID, postId)
                .putExtra(KEY_MESSAGE, message);
        context.startService(intent);
    }

    public DownloadImageAndPostNotificationService() {
        super("DownloadImageAndPostNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String imageUrl = intent.getStringExtra(KEY_IMAGE_URL);
        // A missing post id reads as 0.
        long postId = intent.getLongExtra(KEY_POST_ID, 0);
        Intent actionIntent = FullScreenPhotosActivity.createIntent(this, postId);
        // Uses id 106 with no tag, so each new response replaces the notification already shown
        // under that id.
        new NotificationHelper(this).putNotification(
                OnesignalBroadcastReceiver.NOTIFICATION_GROUP_POST_RESPONSE_NOTIFICATION, "oneminute",
                intent.getStringExtra(KEY_MESSAGE),
                PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                downloadBitmap(imageUrl));
        // Read-then-write counter: a stored 4 becomes 5; apply saves it asynchronously.
        Preferences.getSharedPreferencesEditor(this).putInt("groupResponsePushCount",
                Preferences.getInt(this, "groupResponsePushCount", 0) + 1).apply();

        EventBus.getDefault().post(new PushNotificationReceivedEvent());
    }

    @Nullable
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection con = null;
        try {
            URL urlObj = new URL(url);
            con = (HttpURLConnection) urlObj.openConnection();
            con.setDoInput(true);
            // Connecting gives up after 3 s and a stalled read after 5 s. Either raises an
            // IOException, so the notification still goes out, only without a picture.
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            con.connect();
            InputStream input = con.getInputStream();
            // decodeStream yields null for data it cannot decode, which also leaves the
            // notification without a picture.
            final Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            Logger.error("failed to download image", e);
        } finally {
            // con stays null when the URL cannot be parsed, so disconnect is called only on an
            // opened connection.
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }
}
