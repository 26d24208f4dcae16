/*
 * Exercises the notification tab on Home, its unread badge, the camera button tied to an active
 * minute, and the friend-push onboarding card, using Robolectric against the fake server. Tests
 * seed users, posts, likes and comments through server.call, then open the tab with openTab, which
 * clicks the notification button and returns the view of the fragment tagged with
 * NotificationFragment's class name. rows and visibility build polling Conditions for waitFor.
 * rows subtracts footer views because a list with a footer reports that footer in its adapter
 * count. deliverLatestPush turns the fake server's last outbox line into a push through oneSignal.
 */
package elritec.apps.oneminute.notification;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.onboarding.FriendPushOnboardingView;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 notification tab, J30 tab badges, J31 active notification, J36 friend-push onboarding card. */
public class NotificationTabJobsTest extends AppTest {

    @Test
    public void J29_notificationTabListsLikesAndCommentsNewestFirstRefreshesAndOpensComments() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        // The comment is created after the like, so newest-first ordering puts the comment row on
        // top.
        long liked = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        long commented = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        server.call(bob, "POST", "/posts/likes.json", "post_id=" + liked + "&count=1");
        server.call(bob, "POST", "/posts/comments.json", "post_id=" + commented + "&text=nice");
        HomeActivity home = launch(HomeActivity.class, null);
        View tab = openTab(home);
        ListView list = (ListView) tab.findViewById(R.id.list_view);
        waitFor(rows(list, 2));
        // A comment row shows the quoted text, a dash and the commenter's handle.
        assertEquals("\"nice - bob\"", rowText(list, 0));
        assertEquals("bob liked your photo", rowText(list, 1));

        // A new like on the commented post, picked up by pull-to-refresh, becomes the newest of
        // three rows and pushes the comment down to position 1.
        server.call(bob, "POST", "/posts/likes.json", "post_id=" + commented + "&count=1");
        pullToRefresh(tab.findViewById(R.id.list_view_container));
        waitFor(rows(list, 3));
        assertEquals("bob liked your photo", rowText(list, 0));
        assertEquals("\"nice - bob\"", rowText(list, 1));

        // Position 1 is the comment row; the tap opens CommentsActivity with the post id as a
        // string extra.
        list.performItemClick(null, 1, 1);
        Activity comments = launchNext(home);
        assertTrue(comments instanceof CommentsActivity);
        assertEquals(Long.toString(commented), comments.getIntent().getStringExtra("postId"));
    }

    @Test
    public void notificationPagesLoadAtListEndUntilPagingKeyIsNull() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long post = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        // Eleven comments make a first page of ten rows with a loading footer; the oldest comment,
        // c0, is left for the second page.
        for (int i = 0; i < 11; i++) {
            server.call(bob, "POST", "/posts/comments.json", "post_id=" + post + "&text=c" + i);
        }
        // Touch mode, as after the user's taps: no selected row drags the list along to the footer.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        HomeActivity home = launch(HomeActivity.class, null);
        ListView list = (ListView) openTab(home).findViewById(R.id.list_view);
        waitFor(rows(list, 10));
        assertEquals(1, list.getFooterViewsCount());
        // The last position is the footer; selecting it brings the list's end into view, which
        // loads the next page.
        list.setSelection(list.getCount() - 1);
        waitFor(rows(list, 11));
        assertEquals("\"c0 - bob\"", rowText(list, 10));
        // After the last page the footer is removed, which shows the paging key came back null.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void emptyLaterNotificationPageKeepsTheRowsShown() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long post = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        server.call(bob, "POST", "/posts/likes.json", "post_id=" + post + "&count=1");
        for (int i = 0; i < 10; i++) {
            server.call(bob, "POST", "/posts/comments.json", "post_id=" + post + "&text=c" + i);
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        View tab = openTab(launch(HomeActivity.class, null));
        final ListView list = (ListView) tab.findViewById(R.id.list_view);
        waitFor(rows(list, 10));
        // Bob likes again: the like row moves to the top, so the page after the tenth row is empty.
        server.call(bob, "POST", "/posts/likes.json", "post_id=" + post + "&count=2");
        // The empty second page must remove the footer without hiding the list or showing the
        // no-notification text; the ten rows stay.
        list.setSelection(list.getCount() - 1);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getFooterViewsCount() == 0;
            }
        });
        assertEquals(View.VISIBLE, tab.findViewById(R.id.list_view_container).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.no_notification_text).getVisibility());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void notificationTabWithNoneShowsMessageAndFailedRefreshShowsGenericError() {
        signIn("me");
        HomeActivity home = launch(HomeActivity.class, null);
        View tab = openTab(home);
        final View empty = tab.findViewById(R.id.no_notification_text);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // Once the empty message shows, the progress bar must be gone.
        assertEquals(View.GONE, tab.findViewById(R.id.progress_bar).getVisibility());

        server.reset(); // the session is gone: the server answers 401
        pullToRefresh(tab.findViewById(R.id.list_view_container));
        // The refresh fails on the 401, and the tab reports it with the generic error toast.
        waitForToast(home.getString(R.string.generic_error));
    }

    @Test
    public void J30_likePushShowsNotificationBadgeUntilTheTabOpens() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long post = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        HomeActivity home = launch(HomeActivity.class, null);
        // The badge starts hidden because no likes exist yet.
        View badge = home.findViewById(R.id.NotificationButtonUnreadImage);
        assertEquals(View.GONE, badge.getVisibility());

        server.call(bob, "POST", "/posts/likes.json", "post_id=" + post + "&count=1");
        // The push raises the stored like counter to 1 and shows the badge while Home is in the
        // foreground.
        deliverLatestPush();
        assertEquals(1, Preferences.getInt(app, "likeNotificationsCount", 0));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Opening the tab hides the badge and writes the counter back to 0; the -1 default proves
        // the key is actually stored.
        home.findViewById(R.id.NotificationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, Preferences.getInt(app, "likeNotificationsCount", -1));

        // A comment pushed while the tab is open leaves no badge behind.
        server.call(bob, "POST", "/posts/comments.json", "post_id=" + post + "&text=hi");
        // With the tab open, the comment counter stays 0, so returning to the home tab shows no
        // badge.
        deliverLatestPush();
        assertEquals(0, Preferences.getInt(app, "commentNotificationsCount", -1));
        home.findViewById(R.id.HomeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void pushWhileHomeIsStoppedOnTheWorldScreenShowsTheBadgeOnReturn() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long post = server.addPost(me, JPEG, true, null, null, null, System.currentTimeMillis());
        // Home switches to the world screen and is then paused and stopped, so the push arrives
        // while no Home view is visible.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.world_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().stop();

        server.call(bob, "POST", "/posts/likes.json", "post_id=" + post + "&count=1");
        deliverLatestPush();
        // Restarting Home must read the stored count and show the badge.
        home.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.NotificationButtonUnreadImage).getVisibility());
    }

    @Test
    public void J31_cameraButtonShowsWhileNotificationIsActiveAndHidesAtExpiry() {
        signIn("me");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The camera button is hidden until the server reports an active minute.
        View camera = home.get().findViewById(R.id.InboxButton);
        waitFor(new Condition() {
            @Override
            public boolean holds() { // the server's first answer (nothing active) is in
                return PreferenceManager.getDefaultSharedPreferences(app).contains("pref.notification.active.last.id");
            }
        });
        assertEquals(View.GONE, camera.getVisibility());

        // A notification starts; the user comes back to Home.
        server.addNotification(System.currentTimeMillis() - 1000, System.currentTimeMillis() + 5000);
        home.pause().resume();
        // The button shows while the minute runs, and it hides again by itself after the five
        // seconds pass.
        waitFor(visibility(camera, View.VISIBLE));
        waitFor(visibility(camera, View.GONE));
    }

    @Test
    public void J36_friendPushOnboardingCardShowsPhotoThenNotificationOpeningOnboardingCamera() throws Exception {
        signIn("me");
        // Hosts the card alone in a plain Activity at a fixed 480 by 300 size.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FriendPushOnboardingView card = new FriendPushOnboardingView(host);
        host.setContentView(card, new FrameLayout.LayoutParams(480, 300));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) card.findViewById(R.id.onboarding_text);
        assertEquals(host.getString(R.string.group_push_onboarding_text), message.getText().toString());

        // Tapping the handle shows the photo at once; within 800 ms the text turns to the ping
        // guide.
        card.findViewById(R.id.handle_container).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.photo_image).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(host.getString(R.string.group_push_onboarding_ping_guide), message.getText().toString());
        // Within a further second the card posts a notification tagged "onboarding" with code
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Notification shown = notifications().getNotification("onboarding", 1000);
        assertEquals(host.getString(R.string.group_push_onboarding_notification_message),
                shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // Extras are compared as strings, because Bundle does not define equals.
        assertEquals(CameraActivity.createGroupPushOnboardingPostCameraIntent(app).getComponent(), opens.getComponent());
        assertEquals(CameraActivity.createGroupPushOnboardingPostCameraIntent(app).getExtras().toString(),
                opens.getExtras().toString());
    }

    // ---- helpers

    /** Delivers the server's latest push line as the OneSignal service would: its fields are the "a" data. */
    private void deliverLatestPush() {
        List<String> outbox = server.outbox();
        // The payload starts at the first '{' of the line; any text before it is dropped.
        String line = outbox.get(outbox.size() - 1);
        oneSignal(line.substring(line.indexOf('{')));
    }

    private static View openTab(HomeActivity home) {
        home.findViewById(R.id.NotificationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by its class name, which is the tag it is added under.
        return home.getSupportFragmentManager().findFragmentByTag(NotificationFragment.class.getName()).getView();
    }

    private static String rowText(ListView list, int position) {
        // Builds the row fresh from the adapter, so positions that are off screen can be read as
        // well.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static Condition rows(final ListView list, final int count) {
        return new Condition() {
            @Override
            public boolean holds() {
                // The adapter is null until the fragment sets it, so the condition simply fails
                // until then.
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
            }

            @Override
            public String toString() {
                // Describes the wanted and the current count, for example "3 rows (shown: 2)".
                return count + " rows (shown: " + (list.getAdapter() == null ? null
                        : list.getAdapter().getCount() - list.getFooterViewsCount()) + ")";
            }
        };
    }

    private static Condition visibility(final View view, final int visibility) {
        return new Condition() {
            @Override
            public boolean holds() {
                return view.getVisibility() == visibility;
            }

            @Override
            public String toString() {
                return "visibility " + visibility;
            }
        };
    }
}
