/*
 * Builds and posts system notifications with one shared look: title, text, tap action, dismissal
 * on tap, default sound and vibration, and a blinking LED. The three shorter putNotification
 * overloads fill in defaults (no tag, no delete intent, normal priority, no picture) and delegate
 * to the eight-argument one. hide removes a notification by the same tag and id pair that was used
 * to post it.
 */
package elritec.apps.oneminute.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import elritec.apps.oneminute.R;

public class NotificationHelper {

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void putNotification(int id, String contentTitle, String contentText, PendingIntent intent) {
        putNotification(null, id, contentTitle, contentText, intent, null, false, null);
    }

    public void putNotification(@Nullable String tag, int id, String contentTitle, String contentText,
                                PendingIntent intent, PendingIntent optionalDeleteIntent, boolean isPostNotification) {
        putNotification(tag, id, contentTitle, contentText, intent, optionalDeleteIntent, isPostNotification, null);
    }

    public void putNotification(int id, String contentTitle, String contentText, PendingIntent intent,
                                Bitmap bigImage) {
        putNotification(null, id, contentTitle, contentText, intent, null, false, bigImage);
    }

    /**
     * Posting again with the same tag and id replaces the shown notification, and setOnlyAlertOnce
     * keeps such an update from sounding or vibrating again while it is still showing.
     */
    public void putNotification(@Nullable String tag, int id, String contentTitle, String contentText,
                                PendingIntent intent, PendingIntent optionalDeleteIntent, boolean isPostNotification, Bitmap bigImage) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // High priority lets post notifications rank above normal ones in the shade.
        if (isPostNotification) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // From API 21 the small icon is drawn as a white silhouette, so there the white icon is
        // tinted with the accent color; older versions use the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.white_icon).setColor(context.getResources().getColor(R.color.notification_accent));
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        // BigPictureStyle needs API 16. The picture shows when the notification is expanded, with
        // contentText as its summary, and a null bigImage keeps the plain layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigImage != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage)
                    .setSummaryText(contentText));
        }
        Notification notification = builder.build();

        // The delete intent fires when the user clears the notification away.
        if (optionalDeleteIntent != null) {
            notification.deleteIntent = optionalDeleteIntent;
        }

        // The LED values take effect because FLAG_SHOW_LIGHTS is set and DEFAULT_LIGHTS is not
        // among the defaults; the light blinks 300 ms on and 1000 ms off.
        notification.ledARGB = 0xFF0000CC;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(tag, id, notification);
    }

    public static void hide(Context context, String tag, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null tag goes to cancel(id), which removes the untagged notification with that id.
        if (tag == null) {
            notificationManager.cancel(id);
        } else {
            notificationManager.cancel(tag, id);
        }
    }
}
