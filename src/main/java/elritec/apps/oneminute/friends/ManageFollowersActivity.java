/*
 * Shows the followed users in a list and lets each row flip its follow state through the API.
 * onCreate attaches an empty UsersAdapter to the list first, then requests the following list; the
 * progress bar is hidden on either outcome, and on success users without a handle are filtered out
 * before setUsers fills the rows. A toggle press sends the opposite of the row's current state,
 * and the reply's state is written back onto the same User object the adapter holds, so
 * notifyDataSetChanged redraws its button. The SQLite helper opened here is used by the follow
 * callback and closed in onDestroy.
 */
package elritec.apps.oneminute.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowersResponse;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.User;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Logger;

/**
 * "People I added": the users I follow, each with a toggle to unfollow them or follow them again.
 * Also opened from a mutual-follow push, so it can be the task root.
 */
public class ManageFollowersActivity extends AppCompatActivity {

    private OneMinApis apiClient;
    /**
     * Opened in onCreate and used only when a follow succeeds; onDestroy closes it.
     */
    private OneminSqliteOpenHelper sqliteOpenHelper;
    private UsersAdapter followingAdapter;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_followers_activity);

        apiClient = OneMinApisUtil.getApisHandler(this);
        sqliteOpenHelper = new OneminSqliteOpenHelper(this);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the existing HomeActivity rather than stacking a new one.
                startActivity(new Intent(ManageFollowersActivity.this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });

        // Starts with no rows so the list has an adapter while the fetch below is in flight; that
        // fetch fills it through setUsers.
        followingAdapter = new UsersAdapter(Collections.<User>emptyList());
        followingAdapter.setOnFollowButtonClickListener(new UsersAdapter.OnFollowButtonClickListener() {
            @Override
            public void onClick(final User user) {
                final String handle = user.getHandle();
                // The id is parsed as a decimal long before any request is made, so a non-numeric
                // id throws here and nothing is sent.
                final long userId = Long.parseLong(user.getId());
                // A row showing isFollowing true asks for false (unfollow), and a row showing
                // false asks for true.
                apiClient.updateFollowing(userId, !user.isFollowing(), new Callback<FollowingState>() {
                    @Override
                    public void success(FollowingState followingState, Response response) {
                        // The server's answer decides the row's state.
                        user.setFollowing(followingState.isFollowing());
                        followingAdapter.notifyDataSetChanged();
                        // Only a successful follow deletes the user's UsersOnContacts row, keyed
                        // by the decimal id string; an unfollow leaves that table alone.
                        if (followingState.isFollowing()) {
                            UsersOnContacts.delete(sqliteOpenHelper.getWritableDatabase(), Long.toString(userId));
                            Toast.makeText(ManageFollowersActivity.this,
                                    getString(R.string.follow_done_message, handle), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ManageFollowersActivity.this,
                                    getString(R.string.unfollow_done_message, handle), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The User is not changed on failure, so the row keeps showing its old
                        // state.
                        Logger.error("failed to update following state", error);
                        Toast.makeText(ManageFollowersActivity.this, R.string.follow_update_error,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        ((ListView) findViewById(R.id.list)).setAdapter(followingAdapter);

        apiClient.getFollowingUsers(new Callback<FollowersResponse>() {
            @Override
            public void success(FollowersResponse followersResponse, Response response) {
                progressBar.setVisibility(View.GONE);
                // Copied into an ArrayList so the iterator's remove below works on a mutable list
                // and leaves the response's own list as it was.
                List<User> following = new ArrayList<>(followersResponse.getFollowers());
                // Drops users whose handle is null or empty, since a row shows only the handle:
                // handles ["ann", "", null] leave one row.
                for (Iterator<User> userIterator = following.iterator(); userIterator.hasNext();) {
                    if (TextUtils.isEmpty(userIterator.next().getHandle())) {
                        userIterator.remove();
                    }
                }
                followingAdapter.setUsers(following);
            }

            @Override
            public void failure(RetrofitError error) {
                // The list stays empty after a failed fetch, with the toast as the only feedback.
                progressBar.setVisibility(View.GONE);
                Logger.error("failed to fetch following list", error);
                Toast.makeText(ManageFollowersActivity.this, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy, once the activity no longer draws the list.
        sqliteOpenHelper.close();
        super.onDestroy();
    }
}
