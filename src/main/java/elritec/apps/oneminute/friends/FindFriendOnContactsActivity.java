/*
 * Runs the screen that asks for address-book access and then lists two groups: stored users from
 * the contacts who are already on the service, each with a follow button, and device contacts who
 * can be invited. Once READ_CONTACTS is granted, it starts the contact upload service and shows a
 * progress bar. It also reveals the contacts UI and starts a CursorLoader whose rows, filtered by
 * the search text, fill FriendToInviteAdapter. A FindContactMatchFinishedEvent hides the progress
 * bar and, if new friends were found, rebuilds both adapters from the SQLite store. An invite
 * sends an SMS through the API, or falls back to an email share. If no user name is stored yet,
 * the user goes through SelectUserNameActivity first and the invite resumes in onActivityResult.
 */
package elritec.apps.oneminute.friends;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.StringRes;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.SendTextMessageResponse;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.events.FindContactMatchFinishedEvent;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.onboarding.SelectUserNameActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.PermissionUtil;
import elritec.apps.oneminute.util.Preferences;
import elritec.apps.oneminute.util.ShareUtils;

public class FindFriendOnContactsActivity extends AppCompatActivity implements LoaderManager
        .LoaderCallbacks<Cursor> {
    /**
     * Request code for the READ_CONTACTS prompt from the yes button, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 100;

    /**
     * Only the id and display name are fetched, and onLoadFinished reads both back by column name.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    };
    /**
     * The single placeholder is bound to "%" + query + "%" in onCreateLoader, so the query "an"
     * matches "Anna" and "Dan". Only names shorter than 20 characters from visible contact groups
     * are returned.
     */
    private static final String SELECTION = "display_name LIKE ? AND length(display_name) < 20 AND in_visible_group=1";

    /**
     * Intent extra that carries the contact id into SelectUserNameActivity and is read back from
     * the result data in onActivityResult.
     */
    private static final String EXTRA_CONTACT_ID = "contactId";
    private static final int REQUEST_USER_NAME = 101;

    /**
     * Last search text seen. It starts empty, so the first load binds "%%" and matches every name
     * that meets the other conditions. It also lets onQueryTextChange ignore repeated values.
     */
    private String query = "";
    /**
     * Used only to delay hiding the progress bar after a match event.
     */
    private final Handler mHandler = new Handler();
    private OneMinApis apiClient;

    private SearchView searchView;
    private PermissionUtil permissionUtil;

    private View skipButton;

    private View contactsContainer;
    private OneminSqliteOpenHelper sqliteOpenHelper;
    /**
     * Stays null until initAdapter finds at least one stored user, which is why the search
     * listener checks it before filtering.
     */
    private FriendsOnContactAdapter friendsOnContactAdapter;
    private ProgressBar progressBar;
    /**
     * Replaced on every initAdapter call, and loader results are always written into the current
     * instance.
     */
    private FriendToInviteAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_friends_on_contact_activity);

        permissionUtil = new PermissionUtil(this);
        sqliteOpenHelper = new OneminSqliteOpenHelper(this);

        apiClient = OneMinApisUtil.getApisHandler(this);

        searchView = (SearchView) findViewById(R.id.search_view);

        contactsContainer = findViewById(R.id.contacts_container);
        skipButton = findViewById(R.id.skip_button);


        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The title is hidden while the search field is expanded and restored in the close
        // listener below.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.title).setVisibility(View.GONE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                // Clearing the text triggers onQueryTextChange with an empty string, which resets
                // the friends filter and reloads the full contact list.
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    searchView.setQuery(null, true);
                }
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Skipping unchanged text avoids restarting the contacts query for the same value.
                if (s != null && !s.equals(query)) {
                    query = s;
                    if (friendsOnContactAdapter != null) {
                        // Friends on the service are filtered in memory. Contacts to invite are
                        // filtered by re-running the query, because FriendToInviteAdapter's filter
                        // ignores its constraint.
                        friendsOnContactAdapter.getFilter().filter(s);
                    }
                    // The loader reads the contacts provider, so it is restarted only while
                    // READ_CONTACTS is held.
                    if (permissionUtil.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                        getSupportLoaderManager().restartLoader(0, null,
                                FindFriendOnContactsActivity.this);
                    }
                }
                return true;
            }
        });

        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(View view) {
                // If the permission is already held the click does nothing. Otherwise the answer
                // arrives in onRequestPermissionsResult.
                if (!permissionUtil.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_CONTACT_PERMISSION);
                }
            }
        });
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP together with SINGLE_TOP brings back an existing HomeActivity in the
                // task instead of stacking a new one.
                startActivity(new Intent(FindFriendOnContactsActivity.this,
                        HomeActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (permissionUtil.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            // When access was granted earlier, a duration of 0 shows the contacts UI at once and
            // skips the thank-you toast.
            uploadContactsAndShowContactsUi(0);
        }

        // initLoader above only starts the load. Its results come later through onLoadFinished,
        // which expects contactAdapter to have been created here.
        initAdapter();

        // Needed for onEventMainThread to receive match results. It is paired with the unregister
        // call in onDestroy.
        EventBus.getDefault().register(this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 0 is the only loader. The current query is bound into SELECTION, and rows are
        // sorted by display name.
        return new CursorLoader(FindFriendOnContactsActivity.this, ContactsContract
                .Contacts.CONTENT_URI, PROJECTION, SELECTION, new String[]{"%" + query + "%"},
                ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A fresh list is built on each load, so every contact starts as not invited after any
        // reload.
        List<FriendToInviteAdapter.ContactToInvite> contactsToInvite = new ArrayList<>();
        if (data.moveToFirst()) {
            do {
                long id = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
                String name = data.getString(data.getColumnIndex(ContactsContract.Contacts
                        .DISPLAY_NAME));
                FriendToInviteAdapter.ContactToInvite contact = new FriendToInviteAdapter.ContactToInvite();
                contact.setId(id);
                contact.setName(name);
                contact.setInvited(false);
                contactsToInvite.add(contact);
            } while (data.moveToNext());
        }
        contactAdapter.setContacts(contactsToInvite);
        // NameFilter publishes its whole list whatever the constraint is, so this filter call is
        // what actually puts the new rows on screen.
        contactAdapter.getFilter().filter("");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // As with onLoadFinished, the rows shown change only when the adapter's filter next
        // publishes.
        contactAdapter.setContacts(new ArrayList<FriendToInviteAdapter.ContactToInvite>());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACT_PERMISSION) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial. A grant uses a 400 ms fade and shows the thank-you toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadContactsAndShowContactsUi(400);
            } else {
                Toast.makeText(this, "Cannot access address book", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        // The globe spins only while the contacts UI is still hidden: one full turn every 15
        // seconds, at constant speed, repeating forever.
        if (contactsContainer.getVisibility() != View.VISIBLE) {
            View globePeople = findViewById(R.id.globe_people);
            globePeople.setScaleX(.9f);
            globePeople.setScaleY(.9f);

            RotateAnimation animation = new RotateAnimation(0f, 360, Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(15000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            globePeople.setAnimation(animation);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps a late match event from reaching the helper after it is
        // closed.
        EventBus.getDefault().unregister(this);
        sqliteOpenHelper.close();
        super.onDestroy();
    }

    /**
     * Posted on the main thread when contact matching ends.
     */
    public void onEventMainThread(FindContactMatchFinishedEvent event) {
        if (event.isNewFriendFound()) {
            // New matches are now in the store, so the adapters are rebuilt. initLoader on the
            // existing id 0 hands its loaded cursor to onLoadFinished again, which fills the new
            // contactAdapter.
            initAdapter();
            getSupportLoaderManager().initLoader(0, null, FindFriendOnContactsActivity.this);
        }

        // The progress bar is hidden 200 ms later whether or not a new friend was found.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A contact id of 0, the default when the extra is missing, means there is no invite to
        // resume.
        if (requestCode == REQUEST_USER_NAME && resultCode == RESULT_OK && data != null) {
            long id = data.getLongExtra(EXTRA_CONTACT_ID, 0);
            if (id != 0) {
                // The contact is found by a linear scan of the rows currently shown and marked
                // invited so its button changes. The invite itself then runs through the name
                // check again.
                for (int i = 0; i < contactAdapter.getCount(); i++) {
                    FriendToInviteAdapter.ContactToInvite contactToInvite = contactAdapter.getItem
                            (i);
                    if (contactToInvite.getId() == id) {
                        contactToInvite.setInvited(true);
                        contactAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                FindFriendOnContactsActivity.this.handleInviteIfNameKnown(id);
            }
        }
    }


    /**
     * Builds the list as a MergeAdapter: an optional header and friends section, used only when
     * the store holds users, followed by the invite header and contactAdapter.
     */
    private void initAdapter() {
        MergeAdapter mergeAdapter = new MergeAdapter();
        contactAdapter = new FriendToInviteAdapter();
        contactAdapter.setOnInviteButtonClickedListener(new FriendToInviteAdapter
                .OnInviteButtonClickedListener() {
            @Override
            public void onInviteButtonClicked(long id) {
                handleInviteIfNameKnown(id);
            }
        });
        ListView listView = (ListView) findViewById(R.id.list);

        List<UsersOnContacts.UserOnContact> usersOnContact = UsersOnContacts.readUsers
                (sqliteOpenHelper.getReadableDatabase());
        final boolean haveFriendsOnOnemin = !usersOnContact.isEmpty();
        if (haveFriendsOnOnemin) {
            mergeAdapter.addView(getHeaderView(listView, R.string.friends_on_oneminute));
            friendsOnContactAdapter = new FriendsOnContactAdapter();
            friendsOnContactAdapter.setContacts(usersOnContact);
            // Applies the current search text so that a rebuilt list matches what is already in
            // the search box.
            friendsOnContactAdapter.getFilter().filter(searchView.getQuery());
            friendsOnContactAdapter.setOnFollowButtonClickListener(new
                    FriendsOnContactAdapter.OnFollowButtonClickListener() {
                @Override
                public void onClick(final String handle, final long userId, final boolean newState) {
                    // On success, a user who is now followed is deleted from the stored
                    // users-on-contacts. Both outcomes re-read the store into the adapter, so
                    // followed users drop out of the list. A failure is only logged.
                    apiClient.updateFollowing(userId, newState, new Callback<FollowingState>() {
                        @Override
                        public void success(FollowingState followingState, Response response) {
                            if (followingState.isFollowing()) {
                                UsersOnContacts.delete(sqliteOpenHelper.getWritableDatabase(),
                                        Long.toString(userId));
                                Toast.makeText(FindFriendOnContactsActivity.this, FindFriendOnContactsActivity.this.getString(R.string.follow_done_message, handle), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(FindFriendOnContactsActivity.this, FindFriendOnContactsActivity.this.getString(R
                                        .string.unfollow_done_message, handle), Toast.LENGTH_LONG)
                                        .show();
                            }
                            friendsOnContactAdapter.setContacts(UsersOnContacts.readUsers
                                    (sqliteOpenHelper
                                    .getReadableDatabase()));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.error("failed to update following state");
                        }
                    });
                }
            });
            mergeAdapter.addAdapter(friendsOnContactAdapter);
        }

        mergeAdapter.addView(getHeaderView(listView, R.string.invite_these_people));
        mergeAdapter.addAdapter(contactAdapter);

        listView.setAdapter(mergeAdapter);
    }

    /**
     * Stores the allowContactUpload flag and starts OneminuteContactsUploadService. The progress
     * bar shown here stays visible until onEventMainThread hides it.
     */
    private void uploadContactsAndShowContactsUi(long animationDuration) {
        Preferences.getSharedPreferencesEditor(this).putBoolean("allowContactUpload",
                true).apply();
        startService(new Intent(this, OneminuteContactsUploadService.class));
        if (animationDuration > 0) {
            Toast.makeText(this, R.string.thank_you, Toast.LENGTH_LONG).show();
        }
        progressBar.setVisibility(View.VISIBLE);
        showContactsUi(animationDuration);
    }

    private void showContactsUi(long animationDuration) {
        // The fade runs only the first time. The loader is initialised on every call, and
        // initLoader reuses id 0 if it already exists.
        if (contactsContainer.getVisibility() != View.VISIBLE) {
            fadeIn(contactsContainer, animationDuration);
            fadeIn(searchView, animationDuration);
            fadeOut(skipButton, animationDuration);
        }
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void fadeIn(View view, long durationMillis) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(durationMillis);
        animator.start();
        // Visibility is set after the alpha animation starts from 0, so the view appears faded out
        // instead of flashing at full opacity.
        view.setVisibility(View.VISIBLE);
    }

    private void fadeOut(final View view, long durationMillis) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(durationMillis);
        // The view becomes GONE only when the animation ends, so the fade stays visible. With a
        // duration of 0 this happens right away.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }


    private View getHeaderView(ViewGroup parentView, @StringRes int text) {
        // The layout is inflated against the list for its layout params but not attached, because
        // MergeAdapter places the header itself.
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout
                        .friend_list_header_text,
                parentView, false);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        return view;
    }


    /**
     * Tries channels in order: an SMS to the first phone number, then an email share to the first
     * address, then a toast when the contact has neither.
     */
    private void handleInvite(String userName, long contactId) {
        List<PhoneNumber> phoneNumbers = queryPhoneNumbers(contactId);
        if (!phoneNumbers.isEmpty()) {
            sendSmsToUser(userName, phoneNumbers.get(0));
        } else {
            List<String> emails = queryEmails(contactId);
            if (!emails.isEmpty()) {
                ShareUtils.shareWithEmail(this, emails.get(0));
            } else {
                Toast.makeText(this, "No phone number found", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleInviteIfNameKnown(long contactId) {
        // The sender's user name is needed for the SMS template. If it is empty, the user is sent
        // to choose a name, and the invite resumes in onActivityResult.
        String userName = Preferences.getString(this, "userName", "");
        if (!TextUtils.isEmpty(userName)) {
            handleInvite(userName, contactId);
        } else {
            requestName(contactId);
        }
    }

    private List<PhoneNumber> queryPhoneNumbers(long contactId) {
        List<PhoneNumber> numbers = new ArrayList<>();
        // Phone rows are matched on CONTACT_ID, and each row gives one PhoneNumber holding the
        // contact's display name and the number. The cursor is closed before returning.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                .CONTENT_URI, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{Long.toString(contactId)}, null);
        while (phones.moveToNext()) {
            numbers.add(new PhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract
                    .Contacts.DISPLAY_NAME)), phones.getString(phones.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER))));
        }
        phones.close();
        return numbers;
    }

    private List<String> queryEmails(long contactId) {
        List<String> addresses = new ArrayList<>();
        // Email rows are matched on CONTACT_ID in the same way, and only the address column is
        // read.
        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email
                .CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                new String[]{Long.toString(contactId)}, null);
        while (emails.moveToNext()) {
            addresses.add(emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds
                    .Email.ADDRESS)));
        }
        emails.close();
        return addresses;
    }

    private void requestName(long contactId) {
        // We need to know the username first, so let's forward to the registration flow (and
        // forward to contact invitation later)
        Intent intent = new Intent(this, SelectUserNameActivity.class);
        // The id makes the round trip through the name screen so that the chosen contact can be
        // invited once a name exists.
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        startActivityForResult(intent, REQUEST_USER_NAME);
    }

    private void sendSmsToUser(String fromName, PhoneNumber phoneNumber) {
        // The dialog is dismissed on both success and failure.
        final ProgressDialog progressDialog = ShareUtils.showProgressDialog(this);
        // The message text comes from the invite template, filled with the contact's name and the
        // sender's user name, and the API sends it as an SMS.
        apiClient.sendTextMessage(phoneNumber.getNumber(), getString(R.string
                        .template_invite_contact,
                phoneNumber.getName(), fromName), new Callback<SendTextMessageResponse>() {
            @Override
            public void success(SendTextMessageResponse sendTextMessageResponse,
                                Response response) {
                progressDialog.dismiss();
                Toast.makeText(FindFriendOnContactsActivity.this, R.string.sms_sent, Toast
                        .LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                Logger.error("Failed to send text message", error);
                Toast.makeText(FindFriendOnContactsActivity.this, R.string.sms_sending_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
