/*
 * Shows one post's photo, location and comments, and lets the user add a comment and follow or
 * unfollow the poster. The post comes either as a parcelled item in the intent or as an id that is
 * fetched from the server, and both paths end in initWithPost, which fills the views and wires the
 * click handlers. New comments and follow changes are shown at once, before the server answers,
 * and are rolled back if the call fails. The tab listener switches the list between the public and
 * private comment lists kept in fields, and the Amplitude session opens in onResume and closes in
 * onPause.
 */
package elritec.apps.oneminute.comments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.CommentItem;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.events.CommentPostedEvent;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.recommendation.FollowingNumCache;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.NetworkChecker;
import elritec.apps.oneminute.util.PhotoHeightUtils;
import elritec.apps.oneminute.util.Preferences;

public class CommentsActivity
        extends AppCompatActivity {

    /**
     * When this key is present, handleIntent uses the parcelled item and never fetches by id.
     */
    private static final String EXTRA_KEY_POST_ITEM = "postItem";

    private static final String EXTRA_KEY_POST_ITEM_ID = "postId";

    /**
     * Read only on the fetch-by-id path; if it is absent the post is requested as private, since
     * the default is true.
     */
    private static final String EXTRA_KEY_POST_IS_PRIVATE = "isPrivate";

    /**
     * Bundle key under which isMuted is saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String KEY_MUTED = "isMuted";

    /**
     * Puts both the full item and its id in the intent; because handleIntent checks the item key
     * first, the screen opens without a server fetch.
     */
    public static Intent intentForDetail(Context context, HomeFeedItem item) {
        Intent i = new Intent(context, CommentsActivity.class);
        i.putExtra(CommentsActivity.EXTRA_KEY_POST_ITEM, item);
        i.putExtra(CommentsActivity.EXTRA_KEY_POST_ITEM_ID, item.id);
        return i;
    }

    /**
     * Carries only the id, so the screen shows a spinner and loads the post with getPostById,
     * passing isPrivate along.
     */
    public static Intent intentForDetailWithId(Context context, String id, boolean isPrivate) {
        Intent i = new Intent(context, CommentsActivity.class);
        i.putExtra(CommentsActivity.EXTRA_KEY_POST_ITEM_ID, id);
        i.putExtra(CommentsActivity.EXTRA_KEY_POST_IS_PRIVATE, isPrivate);
        return i;
    }

    /**
     * Matches the second addTab call in onCreate; the send handler compares the selected tab with
     * it to decide whether a comment is sent as private.
     */
    private static final int PRIVATE_TAB_INDEX = 1;

    private TabLayout privatePublicTab;
    private View containerView;
    private View progressView;
    private ImageView photoView;
    private ImageButton followToggleButton;
    private EditText commentInput;
    private Button sendCommentButton;
    private ListView commentList;
    private TextView locationTextView;
    /**
     * Replaced on every setComments call, so the send handler always adds to the adapter of the
     * list currently shown.
     */
    private CommentAdapter adapter;
    /**
     * Set from getFollowing, flipped locally on each follow click, then overwritten by the
     * server's reply or flipped back on failure.
     */
    private boolean isFollowing;
    private boolean isMuted;
    /**
     * Both lists stay null when the post has no toggle, and the tab listener then leaves the shown
     * list alone.
     */
    private List<CommentItem> publicComments;
    private List<CommentItem> privateComments;
    private View noCommentMessageView;
    private OneMinApis apiHandler;
    private OneminSqliteOpenHelper sqliteOpenHelper;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_MUTED, isMuted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isMuted = savedInstanceState.getBoolean(KEY_MUTED);
        }
        apiHandler = OneMinApisUtil.getApisHandler(this);
        // Used only to drop a user from the "on contacts" table after a follow succeeds; closed in
        // onDestroy.
        sqliteOpenHelper = new OneminSqliteOpenHelper(this);
        setContentView(R.layout.post_details_activity);

        containerView = findViewById(R.id.container);
        privatePublicTab = (TabLayout) findViewById(R.id.private_public_tab);
        progressView = findViewById(R.id.progress_bar);
        photoView = (ImageView) findViewById(R.id.photo_image);
        locationTextView = (TextView) findViewById(R.id.place_text);
        commentList = (ListView) findViewById(R.id.comment_list);
        commentInput = (EditText) findViewById(R.id.comment_input);
        followToggleButton = (ImageButton) findViewById(R.id.follow_toggle_button);
        sendCommentButton = (Button) findViewById(R.id.send_comment_button);
        noCommentMessageView = findViewById(R.id.no_comment_message);

        // Each tab's tag holds its string resource id, and the listener compares tags rather than
        // the visible text.
        privatePublicTab.addTab(
                privatePublicTab.newTab().setText(R.string.world_title).setTag(R.string.world_title));
        privatePublicTab.addTab(
                privatePublicTab.newTab().setText(R.string.private_title).setTag(R.string.private_title));
        privatePublicTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // If the private tab is picked but privateComments is null, control falls to the
                // public branch; if both lists are null, nothing changes.
                if (tab.getTag().equals(R.string.private_title) && privateComments != null) {
                    setComments(privateComments);
                } else if (publicComments != null) {
                    setComments(publicComments);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The post is not known yet, so the height is set for a normal photo; initWithPost sets it
        // again from hasTallPhoto.
        PhotoHeightUtils.setViewHeightForPhoto(photoView, false);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsActivity.this.finish();
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only while there is text, so clearing the input after a
                // successful send disables it again.
                sendCommentButton.setEnabled(commentInput.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after every view is looked up, since both load paths write to those views.
        handleIntent(getIntent());

        (new OneMinAuthHelper(this)).sendNotificationAckIfNecessary();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this screen for another post; handleIntent binds everything again
        // for it.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Amplitude.logEvent("Open details view");
        // Checked in order: full item, then id, and otherwise the screen gives up and goes home.
        if (intent.hasExtra(EXTRA_KEY_POST_ITEM)) {
            HomeFeedItem post = intent.getParcelableExtra(EXTRA_KEY_POST_ITEM);
            initWithPost(post);
        } else if (intent.hasExtra(EXTRA_KEY_POST_ITEM_ID)) {
            // The spinner replaces the content until the fetch ends.
            progressView.setVisibility(View.VISIBLE);
            containerView.setVisibility(View.GONE);
            final String postId = intent.getStringExtra(EXTRA_KEY_POST_ITEM_ID);
            apiHandler.getPostById(postId, intent.getBooleanExtra(EXTRA_KEY_POST_IS_PRIVATE, true), new Callback<HomeFeedItem>() {
                @Override
                public void success(HomeFeedItem homeFeedItem, Response response) {
                    // A successful call with no body is handled the same way as a failed one.
                    if (homeFeedItem == null) {
                        handleError();
                    } else {
                        progressView.setVisibility(View.GONE);
                        containerView.setVisibility(View.VISIBLE);
                        // The height is reset and a layout requested before initWithPost sets the
                        // final height for this post.
                        PhotoHeightUtils.setViewHeightForPhoto(photoView, false);
                        photoView.requestLayout();
                        initWithPost(homeFeedItem);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    handleError();
                }
            });
        } else {
            // With neither extra there is nothing to show, so the home screen is opened and this
            // one closed.
            Logger.error("Intent doesn't satisfy preconditions..." + intent.getExtras());
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper that the follow callback uses for its database write.
        sqliteOpenHelper.close();
        super.onDestroy();
    }

    private void initWithPost(final HomeFeedItem post) {
        // Falls back to "1" when no id is stored; the value is later parsed as a long for the
        // own-post check.
        final String myId = Preferences.getString(this, "userId", "1");

        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the input row while the request is in flight; it comes back on both
                // success and failure.
                findViewById(R.id.comment_input_wrapper).setVisibility(View.INVISIBLE);
                final String postText = commentInput.getText().toString();
                // This local item exists only for display and for the posted event; the server
                // gets postText and assigns its own id.
                final CommentItem newComment = new CommentItem("dummy id", myId, postText, System.currentTimeMillis());
                // Only the displayed copy gets " - handle" appended; postText, which is what is
                // sent, stays as typed.
                if (Preferences.contains(CommentsActivity.this, "userHandle")) {
                    newComment.text = newComment.text + " - " + Preferences.getString(CommentsActivity.this, "userHandle", "");
                }
                // The comment appears before the server answers; the failure callback removes this
                // same object.
                adapter.addComment(newComment);
                // Runs after the adapter change so the new last row is the one selected.
                scrollListToBottom();
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                final String deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Long.parseLong throws NumberFormatException if post.id is not numeric; privacy
                // follows the tab selected when the button is pressed.
                apiHandler.commentOnPost(
                        Long.parseLong(post.id),
                        postText,
                        deviceId,
                        privatePublicTab.getSelectedTabPosition() == PRIVATE_TAB_INDEX,
                        new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {
                                findViewById(R.id.comment_input_wrapper).setVisibility(View.VISIBLE);
                                commentInput.setText("");
                                // The event carries the post id and the local comment item,
                                // including any appended handle.
                                EventBus.getDefault().post(new CommentPostedEvent(post.id, newComment));
                                // The list now has at least one entry, so the empty message is
                                // hidden.
                                noCommentMessageView.setVisibility(View.GONE);
                                Amplitude.logEvent("Post comment");
                            }

                            // The input text is not cleared, so the user can send it again; the
                            // comment shown before is taken out of the list.
                            @Override
                            public void failure(RetrofitError error) {
                                adapter.removeComment(newComment);
                                findViewById(R.id.comment_input_wrapper).setVisibility(View.VISIBLE);
                                Toast.makeText(CommentsActivity.this, R.string.comment_rpc_failure, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        followToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is made visible only after getFollowing succeeds, so clicks before
                // then do nothing.
                if (followToggleButton.getVisibility() == View.VISIBLE) {
                    // When offline, only a dialog is shown and neither the flag nor the cached
                    // count is changed.
                    if (!NetworkChecker.isNetworkAvailable(CommentsActivity.this)) {
                        new AlertDialog.Builder(CommentsActivity.this)
                                .setMessage(R.string.follow_offline_error_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // Flips the icon and the cached follower count right away, before the
                        // server answers. The server's reply then overwrites isFollowing; a
                        // failure flips them back.
                        isFollowing = !isFollowing;
                        if (isFollowing) {
                            Amplitude.logEvent("Follow from details view");
                            FollowingNumCache.incrementFollowerNum(CommentsActivity.this);
                        } else {
                            FollowingNumCache.decrementFollowerNum(CommentsActivity.this);
                            Amplitude.logEvent("Unfollow from details view");
                        }
                        followToggleButton.setImageResource(isFollowing ? R.drawable.unfollow_button : R.drawable.follow_button);
                        // Copied into a final local for use inside the callback.
                        final long userId = post.userId;
                        apiHandler.updateFollowing(userId, isFollowing, new Callback<FollowingState>() {
                            @Override
                            public void success(FollowingState followingState, Response response) {
                                // The contacts row is deleted even when the screen is finishing;
                                // only the view updates below are guarded.
                                if (followingState.isFollowing()) {
                                    // Remove from "on contacts" once followed
                                    UsersOnContacts.delete(sqliteOpenHelper.getWritableDatabase(), Long.toString(userId));
                                }
                                // A finishing screen skips the icon update but has already updated
                                // the database.
                                if (!isFinishing()) {
                                    isFollowing = followingState.isFollowing();
                                    followToggleButton.setImageResource(isFollowing ? R.drawable.unfollow_button : R.drawable.follow_button);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // isFollowing still holds the value set by the click, so the cache
                                // change is undone, e.g. a follow that incremented the count now
                                // decrements it.
                                if (isFollowing) {
                                    FollowingNumCache.decrementFollowerNum(CommentsActivity.this);
                                } else {
                                    FollowingNumCache.incrementFollowerNum(CommentsActivity.this);
                                }
                                if (!isFinishing()) {
                                    Logger.error("failed to update following", error);
                                    Toast.makeText(CommentsActivity.this, R.string.follow_update_error, Toast.LENGTH_SHORT).show();
                                    // The flag and icon are restored only while the screen is not
                                    // finishing, though the count above is always reverted.
                                    isFollowing = !isFollowing;
                                    followToggleButton.setImageResource(isFollowing ? R.drawable.unfollow_button : R.drawable.follow_button);
                                }
                            }
                        });
                    }
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen viewer with a one-item list starting at index 0.
                startActivity(FullScreenPhotosActivity.createIntent(CommentsActivity.this, new ArrayList<HomeFeedItem>(Arrays.asList(post)), 0));
            }
        });

        // fit() scales the image to the view's size, which setViewHeightForPhoto set.
        Picasso.with(this)
                .load(post.url)
                .fit()
                .into(photoView);
        locationTextView.setText(post.location);
        // Tall photos get a different height from the one set in onCreate.
        PhotoHeightUtils.setViewHeightForPhoto(photoView, post.hasTallPhoto);

        // Shows the combined list first. When the toggle is shown it is replaced by the public
        // list, the default tab. A reused screen goes back to that tab first.
        privatePublicTab.getTabAt(0).select();
        setComments(post.comments);
        if (post.showToggle) {
            privatePublicTab.setVisibility(View.VISIBLE);
            // The public list replaces the combined list shown just before, and both tab lists are
            // stored for the listener.
            setComments(post.publicComments);
            publicComments = post.publicComments;
            privateComments = post.privateComments;
        } else {
            // A reused screen drops the previous post's tabs and lists.
            privatePublicTab.setVisibility(View.GONE);
            publicComments = null;
            privateComments = null;
        }
        // The follow button is hidden on the user's own post; otherwise its state is loaded from
        // the server.
        if (post.userId == Long.parseLong(myId)) {
            followToggleButton.setVisibility(View.GONE);
        } else {
            apiHandler.getFollowing(post.userId, new Callback<FollowingState>() {
                @Override
                public void success(FollowingState followingState, Response response) {
                    isFollowing = followingState.isFollowing();
                    followToggleButton.setImageResource(isFollowing ? R.drawable.unfollow_button : R.drawable.follow_button);
                    // The button becomes visible only here; on failure it stays as it was and the
                    // error is only logged.
                    followToggleButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.error("Failed to fetch following config", error);
                }
            });

        }
    }

    private void setComments(List<CommentItem> comments) {
        // A new adapter is built for each list, so the previous one, and any comment added to it,
        // is dropped from view.
        adapter = new CommentAdapter(comments);
        commentList.setAdapter(adapter);
        // The list must be non-null because isEmpty is called on it; an empty list shows the
        // no-comment message.
        noCommentMessageView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void scrollListToBottom() {
        commentList.post(new Runnable() {
            @Override
            public void run() {
                // Selects the last row; the only caller has just added a comment, so the count is
                // at least one.
                commentList.setSelection(commentList.getAdapter().getCount() - 1);
            }
        });
    }

    private void handleError() {
        // No dialog is shown once the screen is closing; otherwise both the OK button and
        // cancelling finish the screen, so the user cannot stay on an empty view.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.generic_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
    }
}
