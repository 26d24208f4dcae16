/*
 * Shows recommended posts and lets the user follow or unfollow each post's author. A finish button
 * appears only once the follow count reaches five. On create, it requests recommendations for the
 * last known location, if there is one, and shows the cached count from FollowingNumCache. The
 * list appears only after the request succeeds; a failure shows an alert whose OK closes the
 * screen. A tap changes the adapter state, row icon, cached count and counter before calling the
 * server, and a failed call reverses each of those changes.
 */
package elritec.apps.oneminute.recommendation;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.RecommendationResponse;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.NetworkChecker;

public class RecommendationActivity extends AppCompatActivity {
    /**
     * The cached count is compared with this in onUpdateFollowerNum. At 5 or more, the counter
     * takes the satisfied color and the finish button shows.
     */
    private static final int REQUIRED_FOLLOWERS_NUM = 5;

    private OneminSqliteOpenHelper sqliteOpenHelper;
    private TextView followerNumText;
    private ListView postList;
    private View progressbar;
    private RecommendationPostAdapter adapter;
    private OneMinApis apiHandler;
    private View finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommendation_activity);

        sqliteOpenHelper = new OneminSqliteOpenHelper(this);
        progressbar = findViewById(R.id.progress_bar);
        postList = (ListView) findViewById(R.id.post_list);
        finishButton = findViewById(R.id.finish_button);
        followerNumText = (TextView) findViewById(R.id.follower_number);

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        finishButton.setOnClickListener(finishListener);
        // The close button can always be used. finishButton shares the same listener but stays
        // hidden until the threshold is met.
        findViewById(R.id.close_button).setOnClickListener(finishListener);
        apiHandler = OneMinApisUtil.getApisHandler(this);
        fetchRecommendation();
        // Sets the counter and finish button from the stored count straight away, without waiting
        // for the recommendation request.
        onUpdateFollowerNum(FollowingNumCache.getCurrentFollowingNum(this));
        Amplitude.logEvent("Open recommended user list");
    }

    @Override
    protected void onDestroy() {
        sqliteOpenHelper.close();
        super.onDestroy();
    }

    private void fetchRecommendation() {
        // Boxed Doubles stay null when no location is known, so the request is sent with null
        // coordinates rather than 0,0.
        Double latitude = null, longitude = null;
        Location location = CurrentLocationHelper.getInstance().getLastKnownLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        apiHandler.getRecommendation(latitude, longitude, new Callback<RecommendationResponse>() {
            @Override
            public void success(RecommendationResponse recommendationResponse, Response response) {
                progressbar.setVisibility(View.GONE);
                // The progress bar is hidden only on success. On failure it stays until the
                // dialog's OK finishes the activity.
                initList(recommendationResponse.posts);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error("Failed to fetch recommendation", error);
                // Skipped while the activity is finishing, because the dialog needs a live
                // activity window.
                if (!isFinishing()) {
                    new AlertDialog.Builder(RecommendationActivity.this)
                            .setMessage("Failed to fetch recommended post for you. Please try again later")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
    }

    private void initList(List<RecommendationResponse.RecommendedPost> posts) {
        postList.setVisibility(View.VISIBLE);
        // The adapter starts with no followed ids, so every row first shows the follow icon,
        // whatever the user already follows.
        adapter = new RecommendationPostAdapter(posts);
        postList.setAdapter(adapter);
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Checked before any local change, so an offline tap leaves the icon and the count
                // untouched.
                if (!NetworkChecker.isNetworkAvailable(RecommendationActivity.this)) {
                    new android.app.AlertDialog.Builder(RecommendationActivity.this)
                            .setMessage(R.string.follow_offline_error_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // The tapped row's icon is set directly, because the adapter's state changed
                // without notifyDataSetChanged. Later rebinds read the same followingIds set, so
                // the row and the adapter agree.
                final boolean newFollowState = adapter.toggleFollowStateOfItemAt(position);
                ((ImageView) view.findViewById(R.id.follow_toggle_button)).setImageResource(
                        newFollowState ? R.drawable.unfollow_button : R.drawable.follow_button_transparent);
                if (newFollowState) {
                    FollowingNumCache.incrementFollowerNum(RecommendationActivity.this);
                    Amplitude.logEvent("Follow from recommendation feed");
                } else {
                    FollowingNumCache.decrementFollowerNum(RecommendationActivity.this);
                    Amplitude.logEvent("Unfollow from recommendation feed");
                }
                // The count is read back from preferences after the change. For example, with a
                // count of 4, a follow stores 5, the counter turns to the satisfied color and the
                // finish button appears.
                onUpdateFollowerNum(FollowingNumCache.getCurrentFollowingNum(RecommendationActivity.this));
                final long userId = adapter.getItem(position).userId;
                apiHandler.updateFollowing(userId, newFollowState, new Callback<FollowingState>() {
                    @Override
                    public void success(FollowingState followingState, Response response) {
                        // When the server reports that the user is now followed, that user's row
                        // in UsersOnContacts is deleted by its id string. An unfollow leaves that
                        // table as it is.
                        if (followingState.isFollowing()) {
                            UsersOnContacts.delete(
                                    sqliteOpenHelper.getWritableDatabase(), Long.toString(userId));
                        }
                        Logger.debug("follow state updated: " + followingState.isFollowing());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The cached count is kept across screens, so it is put back even after
                        // this one closed.
                        if (newFollowState) {
                            FollowingNumCache.decrementFollowerNum(RecommendationActivity.this);
                        } else {
                            FollowingNumCache.incrementFollowerNum(RecommendationActivity.this);
                        }
                        // The screen is rolled back only while the activity is live. Toggling the
                        // adapter again restores the old state, and notifyDataSetChanged redraws
                        // the rows rather than setting an icon on the tapped view, which may have
                        // been reused for another position by now.
                        if (!isFinishing()) {
                            Logger.error("failed to update following", error);
                            Toast.makeText(RecommendationActivity.this,
                                    R.string.follow_update_error, Toast.LENGTH_SHORT).show();
                            adapter.toggleFollowStateOfItemAt(position);
                            adapter.notifyDataSetChanged();
                            onUpdateFollowerNum(FollowingNumCache.getCurrentFollowingNum(RecommendationActivity.this));
                        }
                    }
                });
            }
        });
    }

    private void onUpdateFollowerNum(int numFollowers) {
        followerNumText.setText(Integer.toString(numFollowers));
        // The check is inclusive: exactly 5 counts as satisfied, 4 does not.
        boolean isSatisfyRequirement = REQUIRED_FOLLOWERS_NUM <= numFollowers;
        followerNumText.setTextColor(getResources().getColor(isSatisfyRequirement ?
                R.color.recommend_feed_follower_num_satisfied :
                R.color.recommend_feed_follower_num_unsatisfied));
        finishButton.setVisibility(isSatisfyRequirement ? View.VISIBLE : View.GONE);
    }
}
