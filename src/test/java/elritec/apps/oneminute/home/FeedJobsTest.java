/*
 * Runs the home, world and nearby feed screens against an in-process server seeded with users,
 * follows and posts, then checks the rows, paging, row actions, location gating and error
 * handling. Each test signs in, launches HomeActivity, reaches a list and waits for its row count.
 * Between steps the test idles the main Looper, or polls with waitFor until server state or
 * preferences change. Rows are counted without footers and located among the visible child views
 * by their handle text. The row helpers therefore need the sought row scrolled into view first.
 */
package elritec.apps.oneminute.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.MainFragment;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.NewPostSaveFailureEvent;
import elritec.apps.oneminute.friends.AddFriendsActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 Home tab, J12 World screen, J13 Nearby feed, and the feed rules they rest on. */
public class FeedJobsTest extends AppTest {
    /**
     * Captured once per test instance, so every post time in a test is offset from the same base
     * and their order is fixed.
     */
    private final long now = System.currentTimeMillis();

    /** Touch mode, as on a phone: a list whose only row was its footer does not follow it down when a page arrives. */
    @Before
    public void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void J11_homeTabShowsFollowedUsersLatestPostsAndActsOnThem() {
        final long me = signIn("me");
        final long alice = server.addUser("alice", null, null, null);
        long bob = server.addUser("bob", null, null, null);
        long carol = server.addUser("carol", null, null, null);
        server.follow(me, alice);
        server.follow(me, bob);
        server.addPost(alice, JPEG, true, "Paris", 48.85, 2.35, now - 60000);
        final long aliceLatest = server.addPost(alice, JPEG, true, "Paris", 48.85, 2.35, now - 30000);
        server.addPost(bob, JPEG, false, "Rome", 41.9, 12.5, now - 20000);
        server.addPost(carol, JPEG, true, "Rome", 41.9, 12.5, now - 10000);
        // Null place and coordinates: this post has no location.
        long mine = server.addPost(me, JPEG, true, null, null, null, now - 5000);

        HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = (ListView) home.findViewById(R.id.post_list);
        waitRows(list, 3);
        // One row per followed user plus the signed-in user, with their latest post, newest first:
        // me at -5000, bob at -20000, alice at -30000 (her -60000 post is dropped). Carol is not
        // followed and does not appear. The trailing space of handles() joins the expected id.
        assertEquals("me bob alice " + aliceLatest, handles(list) + item(list, 2).id);

        // Like: the count goes up on the server. The comment area opens the comments.
        row(list, "alice").findViewById(R.id.like_container).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                // The likes object maps the liker's id to 1, so the JSON must be exactly
                // {"<me>":1}.
                return server.post(aliceLatest).getAsJsonObject("likes").toString().equals("{\"" + me + "\":1}");
            }
        });
        row(list, "bob").findViewById(R.id.comment_container).performClick();
        assertEquals(CommentsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SearchView search = (SearchView) home.findViewById(R.id.search_view);
        // The query filters the rows to alice's; clearing it brings all three back.
        search.setQuery("al", false);
        waitRows(list, 1);
        search.setQuery("", false);
        waitRows(list, 3);

        // One's own handle (a followed user's is J28's subscription toggle).
        row(list, "me").findViewById(R.id.handle_tap_target).performClick();
        assertEquals(app.getString(R.string.it_is_you), ShadowToast.getTextOfLatestToast());

        // Spam report from the swiped row: confirmed, the row goes, the server has the report.
        row(list, "bob").findViewById(R.id.flagButton).performClick();
        // Confirms the report dialog; only then is bob's row removed, leaving 2.
        press(DialogInterface.BUTTON_POSITIVE);
        waitRows(list, 2);
        waitFor(new Condition() {
            public boolean holds() {
                return server.user(me).get("reportedPosts").getAsJsonArray().size() == 1;
            }
        });

        // A subscription push of alice's new post puts it in her row.
        final long aliceNew = server.addPost(alice, JPEG, true, "Lyon", 45.76, 4.83, now - 1000);
        oneSignal("{tag:'subscription_push',message:'alice posted a photo',user_id:'" + alice + "'}");
        waitFor(new Condition() {
            public boolean holds() {
                // After bob's removal the rows are me then alice, so index 1 is alice's row, now
                // showing her post at -1000.
                return item(list, 1).id.equals("" + aliceNew);
            }
        });

        // Deleting one's own post in the viewer a row tap opens takes its row away.
        list.performItemClick(list.getChildAt(0), 0, 0);
        launchNext(home).findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        // The server check confirms the deletion reached the server, not only the list.
        waitRows(list, 1);
        assertNull(server.post(mine));

        // Pull to refresh: a newly followed user's post shows.
        server.follow(me, carol);
        pullToRefresh(home.findViewById(R.id.list_view_container));
        // Now alice and carol are followed, and the own post was deleted, so two rows.
        waitRows(list, 2);

        // Add friend (my feed is an option there, J24).
        home.findViewById(R.id.add_friend_button).performClick();
        assertEquals(AddFriendsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeFeedPagesAtTheListEndUntilTheKeyIsNullAndStartsAgainFromTheTop() {
        long me = signIn("me");
        // Twelve followed users, each with one post, friend0 newest: more than the first page of
        // 10.
        for (int i = 0; i < 12; i++) {
            long friend = server.addUser("friend" + i, null, null, null);
            server.follow(me, friend);
            server.addPost(friend, JPEG, true, null, null, null, now - i * 1000);
        }
        HomeActivity home = launch(HomeActivity.class, null);
        waitRows((ListView) home.findViewById(R.id.post_list), 10);

        // Back from the world screen, the feed starts again at its first page.
        openWorld(home);
        // Returning from the world screen must reset the home feed, so friend0 is first again and
        // only 10 rows are loaded.
        home.findViewById(R.id.HomeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) home.findViewById(R.id.post_list);
        waitRows(list, 10);
        assertEquals("friend0", item(list, 0).handle);

        scrollToEnd(list);
        waitRows(list, 12);
        // The second page returned the last 2 rows; the footer is removed once no next page key
        // remains.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void feedErrorsLeaveTheListAsItWas() throws Exception {
        long me = signIn("me");
        long first = server.addUser("first", null, null, null);
        server.follow(me, first);
        // This post is the newest, so "first" heads the list; it is deleted later to break the
        // nearby feed.
        long gone = server.addPost(first, JPEG, true, "Oslo", 59.9, 10.7, now);
        for (int i = 0; i < 11; i++) {
            long friend = server.addUser("friend" + i, null, null, null);
            server.follow(me, friend);
            server.addPost(friend, JPEG, true, null, null, null, now - 1000 - i);
        }
        HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = (ListView) home.findViewById(R.id.post_list);
        waitRows(list, 10);

        // Home: the next page fails (the session ended); the rows stay, the tail spinner goes.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "ended").commit();
        // Snapshot of the last request time, so the wait below can tell a new request was made.
        final long lastRequest = Preferences.getLong(app, "lastFollowingFeedRequest", 0);
        // The adapter's last position is the footer, so this gets the tail spinner view.
        final View tail = list.getAdapter().getView(list.getCount() - 1, null, list);
        scrollToEnd(list);
        waitFor(new Condition() {
            public boolean holds() {
                // Both parts are needed: the time shows the failing request happened, and GONE
                // shows the spinner was hidden after it.
                return Preferences.getLong(app, "lastFollowingFeedRequest", 0) != lastRequest
                        && tail.getVisibility() == View.GONE;
            }
        });
        // The ten loaded rows remain after the failure.
        waitRows(list, 10);

        // Nearby feed of a post deleted meanwhile: the feed's error message, an empty list.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", server.newSession(me)).commit();
        server.call(first, "DELETE", "/posts/" + gone + ".json", null);
        // row() searches only visible children, so the list is scrolled back to bring first's row
        // into view.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "first").findViewById(R.id.nearby_tap_target).performClick();
        NearbyFeedActivity nearby = (NearbyFeedActivity) launchNext(home);
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.feed_load_failed_message), ShadowToast.getTextOfLatestToast());
        // An empty string means no non-footer rows.
        assertEquals("", handles((ListView) nearby.findViewById(R.id.post_list)));
    }

    /** CurrentLocationHelper times fixes with System.currentTimeMillis: instrumenting util puts it on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "elritec.apps.oneminute.util")
    public void J12_worldScreenListsWorldPostsLikesFollowsAndShowsLocalPostsNearAFreshFix() {
        final long me = signIn("me");
        final long alice = server.addUser("alice", null, null, null);
        long bob = server.addUser("bob", null, null, null);
        // Two alice posts in Paris, one bob post in Tokyo and a second bob post created with
        // false; the world list below shows only three rows, without the last.
        server.addPost(alice, JPEG, true, "Paris", 48.85, 2.35, now - 30000);
        server.addPost(alice, JPEG, true, "Paris", 48.86, 2.34, now - 20000);
        final long tokyo = server.addPost(bob, JPEG, true, "Tokyo", 35.68, 139.69, now - 10000);
        server.addPost(bob, JPEG, false, "Tokyo", 35.68, 139.69, now);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = openWorld(home);
        waitRows(list, 3);
        // Newest first: bob's Tokyo post at -10000 ahead of alice's two.
        assertEquals("bob alice alice ", handles(list));

        // Like and follow from a row.
        row(list, "bob").findViewById(R.id.like_container).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return server.post(tokyo).getAsJsonObject("likes").size() == 1;
            }
        });
        row(list, "alice").findViewById(R.id.handle_tap_target).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(new Condition() {
            public boolean holds() {
                // The following list must be exactly alice's id.
                return server.user(me).get("following").toString().equals("[" + alice + "]");
            }
        });
        assertEquals(app.getString(R.string.follow_done_message, "alice"), ShadowToast.getTextOfLatestToast());

        // A fix from Paris that is six minutes old when the provider has none cached: not used,
        // the screen waits for a fresh one and lists the posts near it.
        location.simulateLocation(fix(48.85, 2.35));
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Six minutes of Looper time age the Paris fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        ((Spinner) home.findViewById(R.id.feed_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals(app.getString(R.string.get_location_message), shadowOf(waiting).getMessage());
        // The fresh fix near Tokyo releases the waiting dialog; only bob's listed Tokyo post is
        // near it.
        location.simulateLocation(fix(35.69, 139.70));
        waitFor(new Condition() {
            public boolean holds() {
                return handles(list).equals("bob ");
            }
        });
        // The progress dialog is dismissed once the local list is filled.
        assertFalse(waiting.isShowing());
    }

    @Test
    public void worldScreenLocationGatesAndPostFailures() {
        signIn("me");
        long alice = server.addUser("alice", null, null, null);
        server.addPost(alice, JPEG, true, "Paris", 48.85, 2.35, now - 30000);
        HomeActivity home = launch(HomeActivity.class, null);
        ListView list = openWorld(home);
        waitRows(list, 1);
        Spinner spinner = (Spinner) home.findViewById(R.id.feed_spinner);

        // Local without the location permission: asked for, and a denial says why.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Answers the permission request directly with a denial, as the system would.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_permission_error), ShadowToast.getTextOfLatestToast());

        // With the permission but location turned off: a dialog that leads to the location settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Selecting 0 first makes the next selection of 1 a change, so the spinner fires its
        // selection listener again.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.local_feed_no_gps_dialog), shadowOf(settings).getMessage());
        shadowOf(home).clearNextStartedActivities();
        // The positive button opens the system location settings screen.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // A failed upload, as the uploader reports it: an expiry in a dialog, anything else in a toast.
        EventBus.getDefault().post(new NewPostSaveFailureEvent(NewPostSaveFailureEvent.FailureCause.EXPIRED, "Too late"));
        assertEquals("Too late", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        EventBus.getDefault().post(new NewPostSaveFailureEvent(NewPostSaveFailureEvent.FailureCause.UNKNOWN, "Failed"));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        // Back to the world feed, whose first page fails (the session ended): the central spinner stops.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "ended").commit();
        // Snapshot of the world feed's request time, to see a new request happen.
        final long lastRequest = Preferences.getLong(app, "lastHomeFeedRequest", 0);
        // The world list lives in the MainFragment, so its progress bar is found through that
        // fragment's view.
        final View progress = home.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName())
                .getView().findViewById(R.id.progress_bar);
        // Switching back to position 0, the world feed, triggers its first-page request with the
        // ended session.
        spinner.setSelection(0);
        waitFor(new Condition() {
            public boolean holds() {
                return Preferences.getLong(app, "lastHomeFeedRequest", 0) != lastRequest
                        && progress.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void J13_nearbyFeedListsPostsNearAPostPageByPageAndShares() {
        signIn("me");
        long alice = server.addUser("alice", null, null, null);
        long bob = server.addUser("bob", null, null, null);
        // Bob's Tokyo post is the oldest and far from Paris, so it is not in the nearby list.
        server.addPost(bob, JPEG, true, "Tokyo", 35.68, 139.69, now - 60000);
        for (int i = 0; i < 12; i++) {
            // Twelve Paris posts, alternating alice and bob, latitudes stepping 0.01 north, times
            // one second apart.
            server.addPost(i % 2 == 0 ? alice : bob, JPEG, true, "Paris", 48.85 + i * 0.01, 2.35, now - i * 1000);
        }
        HomeActivity home = launch(HomeActivity.class, null);
        ListView world = openWorld(home);
        waitRows(world, 10);
        // Child 0 is the newest Paris post (i = 0), so the nearby feed is centred on Paris.
        world.getChildAt(0).findViewById(R.id.nearby_tap_target).performClick();
        NearbyFeedActivity nearby = (NearbyFeedActivity) launchNext(home);
        assertEquals("Paris", ((TextView) nearby.findViewById(R.id.place_text)).getText().toString());
        ListView list = (ListView) nearby.findViewById(R.id.post_list);
        waitRows(list, 10);
        scrollToEnd(list);
        // Twelve rows are all the Paris posts; the Tokyo post does not join them.
        waitRows(list, 12);
        assertEquals(0, list.getFooterViewsCount());

        // Share: the chooser (what it carries is J23's).
        nearby.findViewById(R.id.share_button).performClick();
        // Lets 50 ms of Looper time pass so the delayed share work can start the chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Intent.ACTION_CHOOSER, waitForStarted(nearby).getAction());
    }

    private ListView openWorld(HomeActivity home) {
        home.findViewById(R.id.world_button).performClick();
        // Idling runs the fragment switch, so the MainFragment and its list exist when read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) home.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName())
                .getView().findViewById(R.id.post_list);
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last position, the footer when there is one, reaches the list end and
        // triggers the next page load.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomeFeedItem item(ListView list, int position) {
        // Casts the adapter item; footer positions are not HomeFeedItems, so callers stay below
        // the footer count.
        return (HomeFeedItem) list.getItemAtPosition(position);
    }

    private static String handles(ListView list) {
        String handles = "";
        // Stops before footer positions; each handle is followed by a space, so three rows give "a
        // b c ".
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            handles += item(list, i).handle + " ";
        }
        return handles;
    }

    private static View row(ListView list, String handle) {
        // Searches only the child views on screen, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.handle);
            if (text != null && handle.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + handle);
    }

    private void waitRows(final ListView list, final int count) {
        waitFor(new Condition() {
            public boolean holds() {
                // Requires the data count, footers excluded, to match, and at least min(count, 3)
                // child views laid out, so row() has views to search.
                return list.getCount() - list.getFooterViewsCount() == count && list.getChildCount() >= Math.min(count, 3);
            }

            public String toString() {
                // Describes the wait's state, e.g. "10 rows, not 8".
                return count + " rows, not " + (list.getCount() - list.getFooterViewsCount());
            }
        });
    }
}
