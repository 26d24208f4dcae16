/*
 * Robolectric tests that drive the app's screens against the fake server held by the base test
 * class: the full-screen photo viewer, the user's own feed, the group feed fragment,
 * recommendations and the home inbox. Each test seeds the server with users, posts or photo
 * requests, launches a screen, acts on its views, then polls `Condition` objects until both the UI
 * and the server state match. The factories at the bottom build those conditions and read the
 * viewer's current page, its menus and its text views. Some tests use Robolectric activity
 * controllers so they can destroy a screen before a server answer arrives.
 */
package elritec.apps.oneminute.fullphoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.DirectsFragment;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.me.MyFeedActivity;
import elritec.apps.oneminute.recommendation.RecommendationActivity;
import elritec.apps.oneminute.settings.SettingsActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 photo viewer, J16 my feed, J17 group feed, J18 recommendations, J19 inbox. */
@Config(qualifiers = "h4000dp")
public class ScreenJobsTest extends AppTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 = 86400 seconds, times 1000L gives 86,400,000 as a
     * long. The tests use it to date posts days apart and to set request expiries a day ahead.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Tokyo is one second newer than Kyoto, so it is row 0 of the feed and page 0 of the viewer.
     * Setting page 1 therefore shows Kyoto, the post that is later liked, commented on and
     * deleted.
     */
    @Test
    public void J14_photoViewerSwipesLikesCommentsSharesAndDeletesOwnPost() {
        long me = signIn("me");
        long now = System.currentTimeMillis();
        server.addPost(me, JPEG, true, "Tokyo", null, null, now - 1000);
        long kyoto = server.addPost(me, JPEG, true, "Kyoto", null, null, now - 2000);
        MyFeedActivity feed = launch(MyFeedActivity.class, null);
        final ListView list = (ListView) feed.findViewById(R.id.post_list);
        waitFor(rows(list, 2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        FullScreenPhotosActivity viewer = (FullScreenPhotosActivity) launchNext(feed);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        View page = page(pager);
        // The place line starts with the place name followed by a separator, and more text comes
        // after it, so only the prefix is compared.
        assertTrue(text(page, R.id.place_text).startsWith("Kyoto · "));
        page.findViewById(R.id.like_container).performClick();
        // The like count is checked right after the click, before the server has answered, so the
        // page must update itself at once. The server-side like is then awaited on its own.
        assertEquals("1", text(page, R.id.like_count));
        waitFor(liked(kyoto, me));

        page.findViewById(R.id.comment_container).performClick();
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen gets the post id as a string extra, not as a long.
        assertEquals(Long.toString(kyoto), comments.getStringExtra("postId"));

        page.findViewById(R.id.share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, waitForStarted(viewer).getAction());

        // Report spam stays hidden in the menu for the user's own post, while delete is offered.
        PopupMenu menu = openMenu(page);
        assertFalse(menu.getMenu().findItem(R.id.action_report_spam).isVisible());
        chooseMenuItem(menu, R.id.action_delete);
        // Confirming the delete dialog must finish the viewer and remove the post from the server.
        // The feed behind it then drops from two rows to one; footer views are subtracted so that
        // a loading footer is not counted as a row.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(finished(viewer));
        assertNull(server.post(kyoto));
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    /**
     * Opens the viewer two ways, by post id and by user id (passed as a string), on someone else's
     * post. It then follows, pings and reports, and finally checks that a load failure produces
     * exactly one error dialog.
     */
    @Test
    public void viewerByPostOrUserIdFollowsPingsReportsSpamAndClosesOnMissingPost() {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long bobsPost = server.addPost(bob, JPEG, true, "Paris", null, null, System.currentTimeMillis());

        FullScreenPhotosActivity viewer = launch(FullScreenPhotosActivity.class,
                FullScreenPhotosActivity.createIntent(app, bobsPost));
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        waitFor(pageShown(pager));
        assertTrue(text(page(pager), R.id.place_text).startsWith("Paris · "));

        viewer = launch(FullScreenPhotosActivity.class, FullScreenPhotosActivity.createIntentForUser(app, Long.toString(bob)));
        final ViewPager userPager = (ViewPager) viewer.findViewById(R.id.pager);
        waitFor(pageShown(userPager));
        View page = page(userPager);
        assertEquals("bob", text(page, R.id.handle));
        // On bob's post, seen by another user, the like count view is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.like_count).getVisibility());
        // The first tap on the handle asks for confirmation and follows bob, which the server's
        // following list must then show. The second tap, once bob is followed, sends a push
        // instead; the test tells the two apart by their toasts.
        page.findViewById(R.id.handle_container).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast(app.getString(R.string.follow_done_message, "bob"));
        assertTrue(server.user(me).getAsJsonArray("following").toString().contains(Long.toString(bob)));
        page.findViewById(R.id.handle_container).performClick();
        waitForToast(app.getString(R.string.push_sent_message_format, "bob"));

        PopupMenu menu = openMenu(page);
        assertFalse(menu.getMenu().findItem(R.id.action_delete).isVisible());
        chooseMenuItem(menu, R.id.action_report_spam);
        press(DialogInterface.BUTTON_POSITIVE);
        // The viewer finishes as soon as the spam report is confirmed, before the server records
        // it, which is why the report is awaited afterwards.
        assertTrue(viewer.isFinishing());
        waitFor(reported(me, bobsPost));

        // One left before its post fails to load shows no dialog.
        ActivityController<FullScreenPhotosActivity> left = Robolectric.buildActivity(FullScreenPhotosActivity.class,
                FullScreenPhotosActivity.createIntent(app, bobsPost)).create();
        left.get().finish();
        left.destroy();
        // The dialog count is taken after the first viewer was destroyed. The final check then
        // shows that exactly one new dialog appeared: the generic error of the live viewer, whose
        // load of the reported post the test expects to fail.
        int dialogs = ShadowDialog.getShownDialogs().size();
        viewer = launch(FullScreenPhotosActivity.class, FullScreenPhotosActivity.createIntent(app, bobsPost));
        waitForDialog(app.getString(R.string.generic_error));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Each of three actions (mute, follow, delete) is started in a viewer that is destroyed before
     * the server answers. The test passes only if nothing throws, and the follow and the delete
     * still take effect on the server.
     */
    @Test
    public void answersToViewersTheUserLeftAreDropped() {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long now = System.currentTimeMillis();
        server.addPost(bob, JPEG, true, "Paris", null, null, now);
        server.addPost(me, JPEG, true, "Tokyo", null, null, now - 1000);
        server.addPost(me, JPEG, true, "Kyoto", null, null, now - 2000);
        MyFeedActivity feed = launch(MyFeedActivity.class, null);
        ListView list = (ListView) feed.findViewById(R.id.post_list);
        // Only the user's own two posts appear in the feed; bob's Paris post does not.
        waitFor(rows(list, 2));
        Intent bobs = FullScreenPhotosActivity.createIntentForUser(app, Long.toString(bob));

        // Each time the user leaves the viewer before the answer comes.
        ActivityController<FullScreenPhotosActivity> viewer = open(bobs);
        chooseMenuItem(openMenu(page(viewer)), R.id.action_mute);
        // Mute is chosen and the viewer torn down at once, so any answer that arrives later finds
        // a destroyed activity.
        viewer.pause().stop().destroy();

        viewer = open(bobs);
        page(viewer).findViewById(R.id.handle_container).performClick();
        pressOkAndLeave(viewer);
        waitFor(following(me, 1));

        // Row 0 is Tokyo, the newer own post. The viewer is built from the intent the feed
        // started, so this viewer comes from the feed rather than from bob's intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        viewer = open(shadowOf(feed).getNextStartedActivity());
        chooseMenuItem(openMenu(page(viewer)), R.id.action_delete);
        pressOkAndLeave(viewer);
        // The feed still loses the deleted post even though the viewer that asked for the delete
        // is gone.
        waitFor(rows(list, 1));
    }

    /**
     * Unlike the base class's launch, this returns the controller so the caller can drive pause,
     * stop and destroy. It waits until the pager has at least one page so that page() finds a
     * view.
     */
    private ActivityController<FullScreenPhotosActivity> open(Intent intent) {
        ActivityController<FullScreenPhotosActivity> viewer =
                Robolectric.buildActivity(FullScreenPhotosActivity.class, intent).setup();
        waitFor(pageShown((ViewPager) viewer.get().findViewById(R.id.pager)));
        return viewer;
    }

    private static View page(ActivityController<FullScreenPhotosActivity> viewer) {
        return page((ViewPager) viewer.get().findViewById(R.id.pager));
    }

    /** Presses the dialog's OK and leaves the viewer in the same turn of the main looper, before an answer can come. */
    private static void pressOkAndLeave(final ActivityController<?> viewer) {
        // The click runs synchronously and starts the confirmed action. The destroy is posted to
        // the main looper instead of being called here, so it is queued behind whatever the click
        // itself queued.
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewer.pause().stop().destroy();
            }
        });
        // Draining the main looper runs the posted destroy, together with anything queued before
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The own feed shows two rows: today's post and one three days old. Bob's post is left out of
     * the feed, but his likes count toward the total.
     */
    @Test
    public void J16_myFeedShowsOwnPostsByDayTotalLikesAndOpensSettings() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long alice = server.addUser("alice", null, null, null);
        long now = System.currentTimeMillis();
        long today = server.addPost(me, JPEG, true, "Tokyo", null, null, now);
        server.addPost(me, JPEG, true, "Nara", null, null, now - 3 * DAY);
        server.addPost(bob, JPEG, true, "Paris", null, null, now);
        // Bob likes today's post with count 2 and alice with count 1, so the expected total is 2 +
        // 1 = 3.
        server.call(bob, "POST", "/posts/likes.json", "post_id=" + today + "&count=2");
        server.call(alice, "POST", "/posts/likes.json", "post_id=" + today + "&count=1");

        MyFeedActivity feed = launch(MyFeedActivity.class, null);
        final ListView list = (ListView) feed.findViewById(R.id.post_list);
        waitFor(rows(list, 2));
        // Today's post is labelled "TODAY". The older one shows month/day, formatted with the
        // JVM's default time zone and locale.
        assertEquals("TODAY", text(list.getChildAt(0), R.id.time_text));
        assertEquals(new java.text.SimpleDateFormat("MM/dd").format(new java.util.Date(now - 3 * DAY)),
                text(list.getChildAt(1), R.id.time_text));
        assertEquals("Nara", text(list.getChildAt(1), R.id.place_text));
        final TextView likes = (TextView) feed.findViewById(R.id.my_total_likes);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return likes.getText().toString().equals("3");
            }
        });
        // The same total is also stored in preferences under `myLikedCount`.
        assertEquals(3, Preferences.getInt(app, "myLikedCount", 0));

        feed.findViewById(R.id.setting_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The short screen qualifier keeps only a few rows on screen, so paging depends on scrolling.
     * Eleven posts make a first page of ten plus one post left for a second page.
     */
    @Test
    @Config(qualifiers = "h470dp")
    public void myFeedKeepsItsPostsOnAnEmptyLastPageAndItsMessageFollowsTheList() throws Exception {
        long me = signIn("me");
        for (int i = 0; i < 11; i++) {
            // Subtracting i milliseconds makes Place0 the newest post and Place10 the oldest.
            server.addPost(me, JPEG, true, "Place" + i, null, null, System.currentTimeMillis() - i);
        }
        // Touch mode, as on a phone: the list does not follow its footer down when the first page arrives.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MyFeedActivity feed = launch(MyFeedActivity.class, null);
        final ListView list = (ListView) feed.findViewById(R.id.post_list);
        final View noPost = feed.findViewById(R.id.no_post_message);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getCount() - list.getFooterViewsCount() == 10;
            }
        });
        // The oldest post is deleted on another device: the last page comes back empty.
        server.call(me, "DELETE", "/posts/" + server.postIds(me).get(10) + ".json", null);
        // Selecting the tenth row scrolls to the end of the first page, which is what asks for the
        // next page.
        list.setSelection(9);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Once the empty last page comes back, the loading footer is removed.
                return list.getFooterViewsCount() == 0;
            }
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        // The ten posts of the first page stay in the list, and the empty-feed message stays
        // hidden.
        assertEquals(10, list.getCount());
        assertEquals(View.GONE, noPost.getVisibility());

        for (long post : server.postIds(me)) {
            server.call(me, "DELETE", "/posts/" + post + ".json", null);
        }
        // After every post is deleted, a refresh must show the empty-feed message. Adding one post
        // and refreshing again must hide it and show one row.
        pullToRefresh(feed.findViewById(R.id.list_view_container));
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return noPost.getVisibility() == View.VISIBLE;
            }
        });
        server.addPost(me, JPEG, true, "Kyoto", null, null, System.currentTimeMillis());
        pullToRefresh(feed.findViewById(R.id.list_view_container));
        waitFor(rows(list, 1));
        assertEquals(View.GONE, noPost.getVisibility());

        // The first page fails (the session ended): the progress bar stops.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "ended").commit();
        // A fresh feed screen is launched so that its first page load runs with the ended token.
        // Only the progress bar's return to GONE is asserted.
        final View progress = launch(MyFeedActivity.class, null).findViewById(R.id.progress_bar);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /**
     * The group feed fragment is hosted in a plain AppCompatActivity. `commitNow` makes its views
     * exist before the lookup that follows.
     */
    @Test
    public void J17_groupFeedPagesToTheEndAndRefreshes() {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 11; i++) {
            // Eleven requests from the user to bob are each answered with a photo, dated 1 to 11
            // seconds in the past. Bob's public post is added only to check that it stays out of
            // this feed.
            server.answerPhotoRequest(server.addPhotoRequest(me, bob, now + DAY), JPEG, now - 1000 * (i + 1));
        }
        server.addPost(bob, JPEG, true, "Public", null, null, now);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DirectsFragment()).commitNow();
        final ListView list = (ListView) host.findViewById(R.id.list);

        waitFor(rows(list, 11));
        assertEquals(View.GONE, host.findViewById(R.id.progress_bar).getVisibility());
        // With all eleven rows shown, no footer is left, so paging has reached the end.
        assertEquals(0, list.getFooterViewsCount());

        server.answerPhotoRequest(server.addPhotoRequest(me, bob, now + DAY), JPEG, now);
        pullToRefresh(host.findViewById(R.id.list_view_container));
        waitFor(rows(list, 12));
        // A twelfth answer, dated now, appears after pull-to-refresh. The raw adapter count is
        // then exactly 12, with no header or footer.
        assertEquals(12, list.getAdapter().getCount());
    }

    /**
     * Six users post at latitudes 35 to 40 on the same longitude, and the device sits at (40,
     * 139). user5's post at 40.0 is at distance zero, so Place5 is expected as row 0.
     */
    @Test
    public void J18_recommendationsNearMeFollowAndCountUpToFinish() {
        long me = signIn("me");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            long user = server.addUser("user" + i, null, null, null);
            server.addPost(user, JPEG, true, "Place" + i, 35.0 + i, 139.0, now - i);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.0, 139.0));

        RecommendationActivity screen = launch(RecommendationActivity.class, null);
        final ListView list = (ListView) screen.findViewById(R.id.post_list);
        waitFor(rows(list, 6));
        assertEquals("Place5", text(list.getChildAt(0), R.id.place_text));
        TextView count = (TextView) screen.findViewById(R.id.follower_number);
        assertEquals("0", count.getText().toString());
        // Following five users raises the counter from 0 to 5 and shows the finish button.
        // Unfollowing row 4 brings it back to 4 and hides the button, so the button appears at
        // five follows.
        for (int i = 0; i < 5; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        assertEquals("5", count.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.finish_button).getVisibility());
        waitFor(following(me, 5));
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("4", count.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.finish_button).getVisibility());
        waitFor(following(me, 4));
        server.reset(); // the session is gone: the follow fails and is put back
        list.performItemClick(list.getChildAt(5), 5, 5);
        waitForToast(app.getString(R.string.follow_update_error));
        assertEquals("4", count.getText().toString());
        // After the failed follow, row 5's toggle is still drawn with the not-followed drawable,
        // which the test checks by its resource id.
        ImageView toggle = (ImageView) list.getChildAt(5).findViewById(R.id.follow_toggle_button);
        assertEquals(R.drawable.follow_button_transparent, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        // With no active network, the same tap shows an offline dialog instead of a toast, and the
        // counter stays at 4.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(list.getChildAt(5), 5, 5);
        waitForDialog(app.getString(R.string.follow_offline_error_message));
        assertEquals("4", count.getText().toString());
    }

    /** PhotoRequest reads System.currentTimeMillis: instrumenting it puts it on the phone's (Robolectric's) clock. */
    @Test
    @Config(instrumentedPackages = "elritec.apps.oneminute.api.PhotoRequest")
    public void J19_inboxAfterGroupPostListsRequestsOpensCameraAndPingsBack() {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        long now = System.currentTimeMillis();
        // A world request window opened one second ago and closes 60 seconds from now. Bob's group
        // request to the user expires a day ahead.
        server.addNotification(now - 1000, now + 60000);
        long request = server.addPhotoRequest(bob, me, now + DAY);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The new intent carries the post-done-for-group extras, naming bob's request and handle.
        // Idling the main looper afterwards lets the activity handle that intent before the list
        // is read.
        controller.newIntent(new Intent(app, HomeActivity.class)
                .putExtra("homeActivity:extraKeyPostDoneForGroup", true)
                .putExtra("homeActivity:extraGroupNotificationId", request)
                .putExtra("homeActivity:senderHandle", "bob"));
        HomeActivity home = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ListView list = (ListView) home.findViewById(R.id.list_view);
        waitFor(rows(list, 2));
        // The world request is row 0, with the world title as its requester, and bob's request is
        // row 1, showing a ping button.
        assertEquals(app.getString(R.string.world_title), text(list.getChildAt(0), R.id.requester));
        assertEquals("bob", text(list.getChildAt(1), R.id.requester));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ping_button).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(CameraActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Tapping bob's row pings him and removes the row, leaving one adapter item. The last
        // outbox entry must be a push to bob's id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitForToast(app.getString(R.string.push_sent_message_format, "bob"));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(server.outbox().get(server.outbox().size() - 1).startsWith("push to " + bob));

        // Two minutes on, the world request has expired on the phone: only the group request can be declined.
        android.os.SystemClock.setCurrentTimeMillis(now + 120000);
        pullToRefresh(home.findViewById(R.id.list_view_container));
        waitFor(rows(list, 2));
        // Both rows come back after the refresh, but the expired world row no longer shows a
        // cancel button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cancel_button).getVisibility());
    }

    /**
     * With no requests, the inbox shows one header and a single onboarding row. Choosing it opens
     * the camera and sets the onboarding flag, so after a refresh the list is hidden and the
     * no-content message shows instead.
     */
    @Test
    public void inboxWithoutRequestsOffersOnboardingRequestOnceAndShowsFetchError() {
        signIn("me");
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.newIntent(new Intent(app, HomeActivity.class).putExtra("homeActivity:extraKeyPostDoneForGroup", true));
        HomeActivity home = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ListView list = (ListView) home.findViewById(R.id.list_view);
        waitFor(rows(list, 1));
        assertEquals(1, list.getHeaderViewsCount());
        // Position 1 is the first row after the header view.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(Preferences.getBoolean(app, "onboardingWorldPhotoRequestCompleted", false));

        pullToRefresh(home.findViewById(R.id.list_view_container));
        final View noRequests = home.findViewById(R.id.no_content_message_view);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return noRequests.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, list.getVisibility());

        // An expired token makes the next refresh fail, and the failure is reported by toast
        // rather than by a dialog.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "expired").commit();
        pullToRefresh(home.findViewById(R.id.list_view_container));
        waitForToast(app.getString(R.string.generic_error));
    }

    // ---- helpers

    /** Lays the list out (tall enough for every row, as the user scrolls it) and checks its rows. */
    private static Condition rows(final ListView list, final int count) {
        // Measuring and laying out at 480 by 40000 pixels creates a child view for every row, so
        // tests can use getChildAt on any row. Headers and footers are subtracted, so the count
        // covers data rows only.
        return new Condition() {
            @Override
            public boolean holds() {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 40000);
                return list.getVisibility() == View.VISIBLE
                        && list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        };
    }

    private static View page(ViewPager pager) {
        // The main looper is drained first so the pager has attached its pages. The cast assumes
        // each page is a Fragment, and getView is null until that fragment's view exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static Condition pageShown(final ViewPager pager) {
        return new Condition() {
            @Override
            public boolean holds() {
                // The adapter is null until the activity has its data; at least one page means the
                // viewer has loaded.
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        };
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PopupMenu openMenu(View page) {
        page.findViewById(R.id.menu_button).performClick();
        // Returns the menu most recently shown through Robolectric's shadow, so the menu button
        // must open a popup when clicked.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void chooseMenuItem(PopupMenu menu, int id) {
        // Calls the menu's listener directly, so it does not check whether the item is visible;
        // tests assert visibility separately.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    private static Condition finished(final Activity activity) {
        return new Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        };
    }

    private Condition liked(final long post, final long user) {
        return new Condition() {
            @Override
            public boolean holds() {
                // Likes are keyed by the user id as a string.
                return server.post(post).getAsJsonObject("likes").has(Long.toString(user));
            }
        };
    }

    private Condition reported(final long user, final long post) {
        return new Condition() {
            @Override
            public boolean holds() {
                // The user's reported posts array is checked as text for the post id.
                return server.user(user).getAsJsonArray("reportedPosts").toString().contains(Long.toString(post));
            }
        };
    }

    private Condition following(final long user, final int count) {
        return new Condition() {
            @Override
            public boolean holds() {
                // True only when the following array has exactly this many entries, so a follow
                // that was undone also changes the result.
                return server.user(user).getAsJsonArray("following").size() == count;
            }
        };
    }
}
