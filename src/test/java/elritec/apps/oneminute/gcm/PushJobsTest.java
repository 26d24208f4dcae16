/*
 * Drives the app's push handling end to end by handing it GCM intents and OneSignal payloads, then
 * checking token registration, posted notifications, the activities their taps open, preference
 * counters and bus events. Each delivery clears Robolectric's started-service list, starts or
 * triggers the receiving service, then runs that service through create and startCommand and waits
 * until it stops itself. Assertions read notifications back by their tag and id pair, so a later
 * push under the same pair replaces the earlier one, while a different tag with the same id stands
 * beside it. The counting subscriber must be registered on EventBus before posting for the event
 * total to be meaningful.
 */
package elritec.apps.oneminute.gcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;
import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.PushNotificationReceivedEvent;
import elritec.apps.oneminute.friends.AddFriendsActivity;
import elritec.apps.oneminute.friends.ManageFollowersActivity;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTest {
    /**
     * Counts PushNotificationReceivedEvent deliveries; it only grows while this instance is
     * registered on the default EventBus.
     */
    private int events;

    public void onEvent(PushNotificationReceivedEvent event) {
        events++;
    }

    @Test
    public void J33_gcmTokenIsRegisteredAndRegisteredAgainOnRefresh() throws Exception {
        final long me = signIn("ann");
        launch(HomeActivity.class, null);
        // With no old token, any non-empty stored token that matches the server's counts as
        // registered.
        String token = registeredToken(me, null);

        // Play services hands out a new token (its data cleared) and tells the app.
        app.getSharedPreferences("com.google.android.gms.iid.standin", Context.MODE_PRIVATE).edit().clear().commit();
        // Only passes once a token different from the first one is both stored locally and on the
        // server.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"));
        assertNotEquals(token, registeredToken(me, token));
    }

    @Test
    public void gcmTagsPostTheirNotificationsAndAnUnknownTagNone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Expiry one minute ahead of the current wall clock, sent as a decimal string because GCM
        // extras are all strings here.
        long expire = System.currentTimeMillis() + 60000;
        gcm("tag", "post", "message", "Take your photo", "notification_id", "7", "expire_time_in_millis", "" + expire);
        assertEquals("Take your photo", text("7", 100));
        // The expected value is 7L, not 7: assertEquals compares with equals, so the extra must be
        // a Long to pass.
        assertTap("7", 100, CameraActivity.class, "notificationId", 7L);
        assertEquals(7L, Preferences.getLong(app, "lastNotificationId", 0));
        gcm("tag", "like", "message", "bob liked your photo", "post_id", "12");
        assertTap(null, 101, CommentsActivity.class, "postId", "12");
        assertTrue(Preferences.getBoolean(app, "likeNotificationAckNeeded", false));
        gcm("tag", "onboarding", "message", "Your first photo");
        // The onboarding notification is posted under tag Long.MAX_VALUE as text, id 102, and
        // opens the camera with postType 2.
        assertTap(Long.toString(Long.MAX_VALUE), 102, CameraActivity.class, "postType", 2);
        // Checks that the earlier post notification (tag "7", id 100) still stands beside it, with
        // postType 1.
        assertTap("7", 100, CameraActivity.class, "postType", 1);
        gcm("tag", "ping", "message", "hi");
        assertEquals("Ping test", text(null, 103));
        assertTap(null, 103, HomeActivity.class, null, null);
        gcm("tag", "comment", "message", "bob commented", "post_id", "12");
        assertEquals("Someone commented on your post!", text(null, 104));
        assertTap(null, 104, CommentsActivity.class, "postId", "12");
        gcm("tag", "comment_on_same_post", "message", "bob commented", "post_id", "13");
        // Same null tag and id 104 as the comment push, so this one replaces it and changes both
        // text and target post.
        assertEquals("Someone commented on the post you also commented", text(null, 104));
        assertTap(null, 104, CommentsActivity.class, "postId", "13");
        // The like notification under id 101 is untouched by the comment replacements.
        assertTap(null, 101, CommentsActivity.class, "postId", "12");
        gcm("tag", "user_referred", "message", "bob joined", "doubles", "2");
        assertTap(null, 105, HomeActivity.class, HomeActivity.EXTRA_KEY_FRIEND_JOINED, true);
        assertEquals(2, Preferences.getInt(app, "doubleCount", 0));

        // Emptying the manager first means the size check below sees only what the unknown and
        // tagless pushes post.
        manager().cancelAll();
        gcm("tag", "mystery", "message", "?");
        gcm("message", "no tag");
        assertEquals(0, notifications().size());
    }

    @Test
    public void J34_oneSignalTagsCountPostEventsAndNotificationsWithTheirTargets() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EventBus.getDefault().register(this);
        long expire = System.currentTimeMillis() + 60000;
        oneSignal("{tag:'post',message:'Take your photo',notification_id:8,expire_time_in_millis:" + expire + "}");
        assertTap("8", 100, CameraActivity.class, "notificationId", 8L);
        // Values may be quoted or bare in the payload; here the ids, expiry and sender are quoted
        // strings while following_user is a boolean.
        oneSignal("{tag:'group_post',message:'bob wants a photo',group_notification_id:'9',expire_time_in_millis:'"
                + expire + "',following_user:true,sender_id:'2',sender_handle:'bob'}");
        // The group post has a null tag, so it shares id 100 with the tag "8" post without
        // replacing it, as the next check shows.
        assertTap(null, 100, CameraActivity.class, "group:senderHandle", "bob");
        assertTap("8", 100, CameraActivity.class, "postType", 1);
        oneSignal("{tag:'like',message:'bob liked your photo',post_id:'12'}");
        assertTap(null, 101, CommentsActivity.class, "isPrivate", true);
        oneSignal("{tag:'onboarding',message:'Your first photo'}");
        assertTap(Long.toString(Long.MAX_VALUE), 102, CameraActivity.class, "postType", 2);
        // The onboarding push adds a second camera notification at null tag and id 100 carrying
        // postType 4, replacing the group post there.
        assertTap(null, 100, CameraActivity.class, "postType", 4);
        oneSignal("{tag:'ping',message:'hi'}");
        assertEquals("Ping test", text(null, 103));
        oneSignal("{tag:'comment',message:'bob: nice',post_id:'12',comment:{is_private:false}}");
        assertEquals("bob: nice", text(null, 104));
        // isPrivate follows the nested comment object's is_private flag.
        assertTap(null, 104, CommentsActivity.class, "isPrivate", false);
        oneSignal("{tag:'comment_on_same_post',message:'bob: me too',post_id:'13',comment:{is_private:true}}");
        assertTap(null, 104, CommentsActivity.class, "postId", "13");
        assertTap(null, 101, CommentsActivity.class, "postId", "12");
        oneSignal("{tag:'user_referred',message:'bob joined',doubles:'3'}");
        assertTap(null, 105, HomeActivity.class, HomeActivity.EXTRA_KEY_FRIEND_JOINED, true);
        assertEquals(3, Preferences.getInt(app, "doubleCount", 0));
        // is_mutual_follow picks the target: true opens ManageFollowersActivity, false
        // AddFriendsActivity, both under id 106.
        oneSignal("{tag:'following',message:'bob added you',is_mutual_follow:true}");
        assertTap(null, 106, ManageFollowersActivity.class, null, null);
        oneSignal("{tag:'following',message:'bob added you',is_mutual_follow:false}");
        assertTap(null, 106, AddFriendsActivity.class, null, null);
        oneSignal("{tag:'subscription_push',message:'bob posted a photo',user_id:'2'}");
        assertTap(null, 107, FullScreenPhotosActivity.class, "extra.user.id", "2");
        assertEquals(1, Preferences.getInt(app, "photoReqeustNotificationsCount", 0));
        assertEquals(1, Preferences.getInt(app, "likeNotificationsCount", 0));
        assertEquals(1, Preferences.getInt(app, "commentNotificationsCount", 0));
        assertEquals(2, Preferences.getInt(app, "mentionNotificationsCount", 0));
        // Four events were posted by the valid pushes above.
        assertEquals(4, events);

        manager().cancelAll();
        // An unknown tag, a like with no message and a comment with no comment object each post no
        // notification and, per the next checks, no event.
        oneSignal("{tag:'mystery',message:'?'}");
        oneSignal("{tag:'like',post_id:'12'}");
        oneSignal("{tag:'comment',message:'bob: nice',post_id:'14'}");
        assertEquals(0, notifications().size());
        assertEquals(4, events);
    }

    @Test
    public void groupResponsePushShowsTheServersPictureOrPlainText() throws Exception {
        long bob = server.addUser("bob", null, null, null);
        long post = server.addPost(bob, jpeg(), true, "Paris", null, null, System.currentTimeMillis());
        String url = server.apiUrl().replace("/api", "/photos/" + post + "/image.jpg");
        groupResponse("bob sent you a photo", post, url);
        assertNotNull(notifications().getNotification(106).extras.get(Notification.EXTRA_PICTURE));
        assertEquals("bob sent you a photo", text(null, 106));
        assertTap(null, 106, FullScreenPhotosActivity.class, "fullScreenPhotosActivity:postId", post);
        assertEquals(1, Preferences.getInt(app, "groupResponsePushCount", 0));

        // A picture the server no longer has still gives the notification, as plain text.
        groupResponse("bob sent another", post, url.replace("/" + post + "/", "/0/"));
        assertEquals("bob sent another", text(null, 106));
        assertNull(notifications().getNotification(106).extras.get(Notification.EXTRA_PICTURE));
    }

    /** The receiver starts the download service; it runs as the system would run it. */
    private void groupResponse(String message, long post, String imageUrl) throws Exception {
        // Clearing first makes getNextStartedService return the download service this push starts,
        // not an earlier one.
        shadowOf(app).clearStartedServices();
        oneSignal("{tag:'group_response_push',message:'" + message + "',post_id:" + post + ",image_url:'" + imageUrl + "'}");
        runService(shadowOf(app).getNextStartedService());
    }

    /** Waits until the server holds a token other than the old one for the user and the app stored it. */
    private String registeredToken(final long me, final String old) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Reads the stored id with an empty default, so "nothing stored yet" is the empty
                // string and fails the check.
                String stored = Preferences.getString(app, "registrationId", "");
                return !stored.isEmpty() && !stored.equals(old)
                        && stored.equals(server.user(me).get("pushToken").getAsString());
            }
        });
        // Reads the preference again after the wait; the condition guarantees it is the new token.
        return Preferences.getString(app, "registrationId", "");
    }

    /** Delivers a GCM message as the device does: starts the service registered for it with the data as extras. */
    private void gcm(String... data) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender");
        // Arguments are key-value pairs; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        deliver(push);
    }

    private void deliver(Intent intent) throws Exception {
        shadowOf(app).clearStartedServices();
        // Restricting the intent to the app's own package makes it resolve only to the app's
        // registered service.
        app.startService(intent.setPackage(app.getPackageName()));
        runService(shadowOf(app).getNextStartedService());
    }

    /** Runs a started service as the system would: the one the manifest registers for the intent, until it stops. */
    private void runService(Intent intent) throws Exception {
        // Finds the service class from the manifest through the package manager, so the test does
        // not depend on which class handles the action.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // Runs create and then startCommand with flags 0 and start id 1, the same lifecycle the
        // system would use.
        final Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1).get();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Waits until the service has called stopSelf, so any asynchronous work it started
                // has finished.
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String text(String tag, int id) {
        // The tag may be null; the pair tag and id identifies the notification.
        return notifications().getNotification(tag, id).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Checks the activity a tap opens (the top of its stack) and one of its extras. */
    private void assertTap(String tag, int id, Class<?> target, String key, Object value) {
        // The PendingIntent's saved intents come in stack order, so the last one is the activity
        // shown.
        Intent[] intents = shadowOf(notifications().getNotification(tag, id).contentIntent).getSavedIntents();
        Intent opened = intents[intents.length - 1];
        assertEquals(target.getName(), opened.getComponent().getClassName());
        // A null key checks only the target activity.
        if (key != null) {
            assertEquals(value, opened.getExtras().get(key));
        }
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 all-black RGB image encoded as JPEG, used as post image bytes for the server.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
