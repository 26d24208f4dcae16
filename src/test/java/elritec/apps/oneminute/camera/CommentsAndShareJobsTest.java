/*
 * Robolectric tests for the comment screen and the share screen. Setup signs a user in and seeds a
 * public post by another user with one public comment, so every comment test starts from one
 * existing entry. Comment tests open CommentsActivity for that post and wait for the follow button
 * as the sign it has loaded. They then check both the list and the comments stored on the server.
 * Share tests open the eyefie share screen and read the chooser intent it starts, including the
 * referral link the app caches in preferences.
 */
package elritec.apps.oneminute.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.concurrent.TimeUnit;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.CommentItem;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.eyefie.EyefieShareActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsAndShareJobsTest extends AppTest {
    /**
     * Ids set in setup: the signed-in user, the post's author, and that author's post.
     */
    private long me;
    private long bob;
    private long post;

    @Before
    public void bobsPostWithAComment() throws Exception {
        me = signIn("alice");
        bob = server.addUser("bob", "bob@example.com", "secret", null);
        post = server.addPost(bob, JPEG, true, "Kyoto", null, null, System.currentTimeMillis());
        // Sent as the author through the raw API with a form-encoded body, giving the post one
        // public comment at index 0.
        server.call(bob, "POST", "/posts/comments.json", "post_id=" + post + "&text=Nice&is_private=false");
    }

    @Test
    public void J15_commentOnAPostAndFollowItsAuthor() {
        // As a comment notification opens it.
        CommentsActivity screen = openComments();
        // Each comment is shown with " - " and the author's handle appended.
        assertEquals("Nice - bob", text(comments(screen), 0));
        // The private/public tabs stay hidden while the viewer does not follow the author; the
        // next test follows first so they show.
        assertEquals(View.GONE, screen.findViewById(R.id.private_public_tab).getVisibility());

        send(screen, "Great light");
        assertEquals("Great light - alice", text(comments(screen), 1));
        // Index 1, because the setup comment sits at index 0.
        JsonArray held = server.post(post).getAsJsonArray("comments");
        assertEquals("Great light - alice", held.get(1).getAsJsonObject().get("text").getAsString());

        screen.findViewById(R.id.follow_toggle_button).performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Following completes asynchronously, so the check waits for the server's
                // following list.
                return server.user(me).getAsJsonArray("following").toString().contains(Long.toString(bob));
            }
        });
    }

    @Test
    public void privateTabOfAFollowedAuthorSendsPrivateComments() {
        // Following before the screen opens makes the tabs visible from the start.
        server.follow(me, bob);
        CommentsActivity screen = openComments();
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.private_public_tab);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Tab 1 is the private thread: it is empty at first and shows the no-comment message.
        tabs.getTabAt(1).select();
        assertEquals(0, comments(screen).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_comment_message).getVisibility());

        send(screen, "Just for you");
        // The new comment is stored after the setup comment and flagged private.
        JsonObject held = server.post(post).getAsJsonArray("comments").get(1).getAsJsonObject();
        assertTrue(held.get("isPrivate").getAsBoolean());
        tabs.getTabAt(0).select();
        // Back on tab 0, only the setup comment shows, so the private comment is kept out of that
        // list.
        assertEquals(1, comments(screen).getCount());
    }

    @Test
    public void offlineFollowAndFailedCommentShowTheirErrors() throws Exception {
        CommentsActivity screen = openComments();
        // With no active network the follow tap must show the offline dialog and leave the server
        // unchanged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.follow_toggle_button).performClick();
        assertEquals(app.getString(R.string.follow_offline_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.user(me).getAsJsonArray("following").toString().contains(Long.toString(bob)));

        // Deleting the post makes the next comment request fail on the server.
        server.call(bob, "DELETE", "/posts/" + post + ".json", null);
        ((EditText) screen.findViewById(R.id.comment_input)).setText("Still there?");
        screen.findViewById(R.id.send_comment_button).performClick();
        waitForToast(app.getString(R.string.comment_rpc_failure));
        // On failure the typed text is kept and the input stays on screen, so the user can send
        // again.
        assertEquals("Still there?", ((EditText) screen.findViewById(R.id.comment_input)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.comment_input_wrapper).getVisibility());
    }

    @Test
    public void muteToggleLivesInThePhotoViewerMenu() {
        CommentsActivity screen = openComments();
        // Tapping the photo opens the photo viewer, whose menu button appears only once it has
        // loaded.
        screen.findViewById(R.id.photo_image).performClick();
        final Activity viewer = launchNext(screen);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return viewer.findViewById(R.id.menu_button) != null;
            }
        });
        MenuItem mute = openMenu(viewer);
        assertEquals(app.getString(R.string.action_mute), mute.getTitle().toString());
        // The listener is called directly with the item, as a tap on the popup would call it.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(mute);
        waitForToast(app.getString(R.string.mute_successful));
        // The muted list must hold exactly this one post.
        assertEquals("[" + post + "]", server.user(me).getAsJsonArray("mutedPosts").toString());
        // Reopening the menu shows the same item retitled to unmute.
        assertEquals(app.getString(R.string.action_unmute), openMenu(viewer).getTitle().toString());
    }

    @Test
    public void J23_shareCarriesTheReferralLinkAndTheScreenshot() {
        Activity screen = eyefieShareScreen();
        // The expected link comes from the API base: an apiUrl ending in /api, for user id 42,
        // becomes the same base ending in /r/42.
        String link = server.apiUrl().replace("/api", "/r/") + me;

        Intent shared = share(screen);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        Uri screenshot = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is attached as a file with this name and must not be empty.
        assertEquals("oneminute_share.jpg", screenshot.getLastPathSegment());
        assertTrue(new File(screenshot.getPath()).length() > 0);
        // The fetched link is stored under referralLink.
        assertEquals(link, Preferences.getString(app, "referralLink", null));

        // The link is cached: sharing again needs no server.
        server.reset();
        assertTrue(share(screen).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void failedReferralFetchSharesTheFallbackLinkWithoutCachingIt() {
        // An invalid token makes the referral fetch fail, so the shared text ends with the
        // download link and nothing is cached.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "expired").commit();
        assertTrue(share(eyefieShareScreen()).getStringExtra(Intent.EXTRA_TEXT).endsWith("http://photoshare.example/download"));
        assertFalse(Preferences.contains(app, "referralLink"));
    }

    private CommentsActivity openComments() {
        final CommentsActivity screen = launch(CommentsActivity.class,
                CommentsActivity.intentForDetailWithId(app, String.valueOf(post), false));
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The follow button becomes visible only after the post details have loaded.
                return screen.findViewById(R.id.follow_toggle_button).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    private void send(final CommentsActivity screen, String text) {
        final EditText input = (EditText) screen.findViewById(R.id.comment_input);
        input.setText(text);
        screen.findViewById(R.id.send_comment_button).performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The input is cleared after a successful send, so an empty field signals that the
                // send finished.
                return input.getText().length() == 0;
            }
        });
    }

    private static ListAdapter comments(Activity screen) {
        return ((ListView) screen.findViewById(R.id.comment_list)).getAdapter();
    }

    private static String text(ListAdapter comments, int position) {
        return ((CommentItem) comments.getItem(position)).text;
    }

    /**
     * Opens the viewer's popup and returns its mute item; that item carries either the mute or the
     * unmute title.
     */
    private static MenuItem openMenu(Activity viewer) {
        viewer.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup.getMenu().findItem(R.id.action_mute);
    }

    private Activity eyefieShareScreen() {
        // The eyefie camera leaves the picture's file name here.
        Preferences.getSharedPreferencesEditor(app).putString("eyefieImageFileName", "eyefie1.jpg").commit();
        return launch(EyefieShareActivity.class, null);
    }

    /** Taps Share and returns what the share chooser carries. */
    private Intent share(Activity screen) {
        screen.findViewById(R.id.action_button).performClick();
        // The progress dialog is captured before the looper runs, and the 20 ms idle lets the
        // share work go on. Once the chooser has started, the dialog must be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        Intent chooser = waitForStarted(screen);
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that inner intent is what
        // callers check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
