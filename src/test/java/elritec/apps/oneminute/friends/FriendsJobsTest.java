package elritec.apps.oneminute.friends;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.me.MyFeedActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24-J28: add friends, people I added, search by handle, friends in contacts, ping and subscribe. */
public class FriendsJobsTest extends AppTest {

    @Test
    public void J24_addFriendsListsFollowersNotAddedBackAndFollowsBack() {
        // The other user follows the signed-in user but is not followed back, so they are listed
        // among people who added me.
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        server.follow(bob, me);
        final AddFriendsActivity screen = launch(AddFriendsActivity.class, null);
        final ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(rowShown(list, "bob"));
        assertNotNull(row(list, "People who added me"));
        // The phone-verification intro is shown on this screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sms_verification_intro_container).getVisibility());

        row(list, "bob").findViewById(R.id.follow_toggle_button).performClick();
        waitForToast("You added @bob.");
        // Once followed back, that user leaves the list.
        assertNull(row(list, "bob"));
        assertTrue(following(me, bob));

        // Each entry row and the username button must start its own screen. assertStarted consumes
        // started activities one at a time, so these checks run in tap order.
        row(list, "People I added").performClick();
        assertStarted(screen, ManageFollowersActivity.class);
        row(list, "Search by username").performClick();
        assertStarted(screen, SearchByUserIdActivity.class);
        row(list, "Find friends in my address book").performClick();
        assertStarted(screen, FindFriendOnContactsActivity.class);
        row(list, "Memories").performClick();
        assertStarted(screen, MyFeedActivity.class);
        screen.findViewById(R.id.set_username_button).performClick();
        assertStarted(screen, PhoneRegistrationActivity.class);
    }

    @Test
    public void J25_peopleIAddedUnfollowThenFollowAgain() {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        server.follow(me, bob);
        AddFriendsActivity addFriends = launch(AddFriendsActivity.class, null);
        row((ListView) addFriends.findViewById(R.id.list), "People I added").performClick();
        Activity screen = launchNext(addFriends);
        ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(rowShown(list, "bob"));
        ImageButton toggle = (ImageButton) row(list, "bob").findViewById(R.id.follow_toggle_button);
        assertEquals(R.drawable.unfollow_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        waitForToast("You removed @bob.");
        assertFalse(following(me, bob));
        // The button is looked up again from the current row instead of reusing the old reference,
        // since the list may rebuild its rows.
        toggle = (ImageButton) row(list, "bob").findViewById(R.id.follow_toggle_button);
        assertEquals(R.drawable.follow_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        waitForToast("You added @bob.");
        assertTrue(following(me, bob));
    }

    @Test
    public void J26_searchByHandleFollowsAKnownHandleAndReportsAnUnknownOne() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        final SearchByUserIdActivity screen = launch(SearchByUserIdActivity.class, null);
        SearchView search = (SearchView) screen.findViewById(R.id.search_view);
        // Setting the query without submitting is enough to start the search; the result container
        // appears once the reply is in.
        search.setQuery("bob", false);
        waitFor(visible(screen, R.id.search_result_container));
        assertEquals("bob", ((TextView) screen.findViewById(R.id.name_text)).getText().toString());
        final ImageButton toggle = (ImageButton) screen.findViewById(R.id.follow_toggle_button);
        assertEquals(R.drawable.follow_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The icon switching to unfollow marks the follow request as done.
                return shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.unfollow_button;
            }
        });
        assertTrue(following(me, bob));

        search.setQuery("nobody", false);
        waitFor(visible(screen, R.id.search_error_message));
        assertEquals("No user named nobody was found.",
                ((TextView) screen.findViewById(R.id.search_error_message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.search_result_container).getVisibility());

        // Typing on: the older query's not-found reply comes back after the newer query was typed.
        search.setQuery("nobod", false);
        // Idling runs the query's queued work, so its request goes out.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 500 times at 20 ms, about 10 seconds, until the main looper is no longer
        // idle, that is, until the reply for "nobod" is queued and not yet handled.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20); // until that reply waits on the main looper
        }
        // The newer query is typed while the older not-found reply is still pending. The error
        // must stay hidden, so that reply must not override the newer result.
        search.setQuery("bob", false);
        waitFor(visible(screen, R.id.search_result_container));
        assertEquals(View.GONE, screen.findViewById(R.id.search_error_message).getVisibility());
    }

    @Test
    public void J27_contactsUploadMatchesAFriendToFollowAndInvitesTheOthers() {
        long me = signIn("me");
        // The stored user name goes into the SMS invite text.
        Preferences.getSharedPreferencesEditor(app).putString("userName", "Mia").commit();
        // The registered number is written differently from the contact's "(555) 010-1234", and
        // the two must still match.
        long carol = server.addUser("carol", null, null, "+1 555 010 1234");
        // Three contacts: one whose number belongs to a registered user, one with an unregistered
        // number, and one with only an email.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("Carol Smith", "(555) 010-1234", null);
        contacts.add("Dan Brown", "555 010 9999", null);
        contacts.add("Eve", null, "eve@example.com");
        FindFriendOnContactsActivity screen = launch(FindFriendOnContactsActivity.class, null);
        screen.findViewById(R.id.yes_button).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is recorded as a started activity; clearing it keeps
        // waitForStarted below from picking it up.
        shadowOf(screen).clearNextStartedActivities(); // the permission request's intent
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        final ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Robolectric only queues the services the app starts, so each poll runs any new
                // ones before checking the list.
                runStartedServices();
                return row(list, "Friends on oneminute") != null && row(list, "Eve") != null;
            }
        });
        // Waits until every service run so far has called stopSelf.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                for (Service service : started) {
                    if (!shadowOf(service).isStoppedBySelf()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The contacts flow must leave the post_notifications table empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(new OneminSqliteOpenHelper(app).getReadableDatabase(), "post_notifications"));

        row(list, "carol").findViewById(R.id.follow_toggle_button).performClick();
        waitForToast("You added @carol.");
        assertTrue(following(me, carol));
        // A friend who has been followed leaves the list.
        assertNull(row(list, "carol"));

        row(list, "Dan Brown").findViewById(R.id.invite_button).performClick();
        waitForToast("Invitation sent.");
        // The SMS goes to the number as stored in the contact, with the invite text built from the
        // contact's name and the stored user name.
        assertTrue(server.outbox().contains("sms to 555 010 9999: "
                + screen.getString(R.string.template_invite_contact, "Dan Brown", "Mia")));

        row(list, "Eve").findViewById(R.id.invite_button).performClick();
        // A contact with only an email is invited through a SENDTO mailto intent instead of an
        // SMS.
        Intent email = waitForStarted(screen);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("eve@example.com", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void J28_subscribeFromTheFeedAndPingFromThePhotoViewer() throws Exception {
        long me = signIn("me");
        long bob = server.addUser("bob", null, null, null);
        server.follow(me, bob);
        server.addPost(bob, JPEG, true, "Paris", null, null, System.currentTimeMillis());
        HomeActivity home = launch(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ListView feed = (ListView) home.findViewById(R.id.post_list);
        waitFor(rowShown(feed, "bob"));
        // Tapping the handle in the feed turns off photo notifications for that user: the toast
        // says so, and the user leaves the subscribed list.
        row(feed, "bob").findViewById(R.id.handle_tap_target).performClick();
        waitForToast("You will no longer be notified of new photos from bob.");
        assertFalse(server.user(me).getAsJsonArray("subscribed").toString().contains(Long.toString(bob)));

        View post = row(feed, "bob");
        // Clicks by the row's position among the list's child views.
        feed.performItemClick(post, feed.indexOfChild(post), 0);
        Activity viewer = launchNext(home);
        // The pager has to be laid out before its pages exist and the handle can be found.
        layOut(viewer.findViewById(R.id.pager));
        View handle = viewer.findViewById(R.id.pager).findViewById(R.id.handle_container);
        handle.performClick();
        waitForToast("Sent a ping to @bob.");
        // The last outbox entry must be a push to the author that mentions group_post.
        String push = server.outbox().get(server.outbox().size() - 1);
        assertTrue(push, push.startsWith("push to " + bob + " (bob)") && push.contains("group_post"));

        // The author switches to a new handle, so a ping by the old handle reports that no such
        // user exists.
        server.call(bob, "PUT", "/users/handle.json", "handle=robert");
        handle.performClick();
        waitForToast("There is no user @bob");
    }

    @Test
    public void contactsSearchFiltersFriendsByNameOrHandleAndContactsByName() {
        signIn("me");
        // The contact named Mom has the registered user's number, so the friend row shows both the
        // contact name and the handle.
        server.addUser("carol", null, null, "+1 555 010 1234");
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("Mom", "(555) 010-1234", null);
        contacts.add("Dan Brown", "555 010 9999", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        FindFriendOnContactsActivity screen = launch(FindFriendOnContactsActivity.class, null);
        final ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                runStartedServices();
                return row(list, "carol") != null && row(list, "Dan Brown") != null;
            }
        });
        SearchView search = (SearchView) screen.findViewById(R.id.search_view);
        // The upper-case query still finds the handle, so matching ignores case.
        search.setQuery("CAROL", false);
        waitFor(rows(list, "Mom", "carol"));
        search.setQuery("mo", false);
        // The expected texts for "mo" are Mom and carol from the friend row, followed by a second
        // row showing Mom.
        waitFor(rows(list, "Mom", "carol", "Mom"));
        search.setQuery("dan", false);
        // "dan" matches only the unregistered contact, by name.
        waitFor(rows(list, "Dan Brown"));
    }

    @Test
    public void contactUploadRetriesFiveTimesThenGivesUpAndASuccessResetsTheCount() {
        long me = signIn("me");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).add("Dan", "555 010 9999", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // An expired token makes every upload attempt fail.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", "expired").commit();
        launch(FindFriendOnContactsActivity.class, null);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                runStartedServices();
                int failures = 0;
                for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                    failures += "elritec.apps.oneminute.UPLOAD_FAILED".equals(broadcast.getAction()) ? 1 : 0;
                }
                // Six failure broadcasts go with a stored count of five: the first attempt plus
                // five retries.
                return failures == 6;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // No further upload service is queued after the last failure.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(5, Preferences.getInt(app, "contactUploadRetryCount", 0));

        // A valid session lets the next upload succeed.
        Preferences.getSharedPreferencesEditor(app).putString("requestUserToken", server.newSession(me)).commit();
        final FindFriendOnContactsActivity screen = launch(FindFriendOnContactsActivity.class, null);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                runStartedServices();
                // Advancing the clock by 200 ms on each poll lets delayed main-looper work run
                // while the upload finishes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        // The default of -1 tells a stored zero apart from a missing key, so this asserts that
        // success wrote the count back as 0.
        assertEquals(0, Preferences.getInt(app, "contactUploadRetryCount", -1));
    }

    // ---- helpers

    /** The list shows exactly these texts, in order, after its headers. */
    private static Condition rows(final ListView list, final String... texts) {
        return new Condition() {
            @Override
            public boolean holds() {
                // The list is laid out first, so the ListView has a child view for every row.
                layOut(list);
                List<String> shown = new ArrayList<String>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    texts(list.getChildAt(i), shown);
                }
                // removeAll drops every occurrence of both section headers, leaving only row
                // texts.
                shown.removeAll(Arrays.asList("Friends on oneminute", "Invite these people"));
                // Order matters, because List.equals compares the lists element by element.
                return shown.equals(Arrays.asList(texts));
            }
        };
    }

    private static void texts(View view, List<String> into) {
        // A view that is not visible is skipped together with its whole subtree, so hidden labels
        // and buttons never count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every TextView subclass adds its text, buttons and edit fields included; the children
        // are then walked depth first.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Lays the view out tall enough for all its content, as a long screen would. */
    private static void layOut(View view) {
        // The layout is exactly 480 by 8000 pixels. A ListView only creates child views for rows
        // that fit, so the tall height brings every row into getChildAt.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
    }

    /**
     * Every service that runStartedServices built, kept for the stopSelf check in the contacts
     * test.
     */
    private final List<Service> started = new ArrayList<Service>();

    /** Runs the services the app started, as the system would. */
    private void runStartedServices() {
        // Drains the queue of started service intents. Each service is built from its component's
        // class name, created, and then given onStartCommand with start id 1.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null;
             next = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Service.class);
                started.add(Robolectric.buildService(type, next).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The device's address book (Robolectric has no contacts provider): contacts with their phone and email rows,
     * answering the app's queries on Contacts, Phone and Email.
     */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
         * starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The table names match the last segment of the URIs the app queries, which is how
            // query picks its table.
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, in_visible_group INTEGER)");
            db.execSQL("CREATE TABLE phones(contact_id INTEGER, display_name TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE emails(contact_id INTEGER, display_name TEXT, data1 TEXT)");
            return true;
        }

        /**
         * Adds a contact that is in a visible group, plus a phone row and an email row when those
         * are given. Each extra row is keyed by the new contact id and repeats the display name.
         */
        void add(String name, String phone, String email) {
            ContentValues row = new ContentValues();
            row.put("display_name", name);
            row.put("in_visible_group", 1);
            long id = db.insert("contacts", null, row);
            // The same ContentValues is reused: the contact-only column is removed and contact_id
            // and data1 are added, so the phone and email rows share the display name.
            row.remove("in_visible_group");
            row.put("contact_id", id);
            row.put("data1", phone);
            if (phone != null) {
                db.insert("phones", null, row);
            }
            // data1 is overwritten with the email before the second insert.
            row.put("data1", email);
            if (email != null) {
                db.insert("emails", null, row);
            }
        }

        /** content://com.android.contacts/contacts, .../data/phones, .../data/emails */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The table is the URI's last segment, so a URI ending in phones reads the phones
            // table; no grouping or having is applied.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The app only reads from this provider; tests fill it through add.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    private boolean following(long who, long whom) {
        // Looks for the followed id inside the JSON text of the user's following array.
        return server.user(who).getAsJsonArray("following").toString().contains(Long.toString(whom));
    }

    private static Condition visible(final Activity screen, final int id) {
        return new Condition() {
            @Override
            public boolean holds() {
                return screen.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private static void assertStarted(Activity from, Class<?> type) {
        // Consumes the next started activity, so consecutive calls check activities in the order
        // they were started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    /** Lays the list out tall enough for every row and returns the row showing that text, or null. */
    private static View row(ListView list, String text) {
        layOut(list);
        // Each child's texts are collected separately, so a match returns the whole row rather
        // than one label.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<String>();
            texts(list.getChildAt(i), shown);
            if (shown.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private Condition rowShown(final ListView list, final String text) {
        return new Condition() {
            @Override
            public boolean holds() {
                return row(list, text) != null;
            }

            @Override
            public String toString() {
                // Gives the condition a readable name built from the text, such as "row bob".
                return "row " + text;
            }
        };
    }
}
