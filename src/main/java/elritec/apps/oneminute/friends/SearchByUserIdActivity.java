/*
 * Searches for a user by id as the text changes. Each new non-empty text sends a searchUser
 * request, and the answer shows the user's name with a follow or unfollow icon, or a not-found
 * message; empty text shows the user's own handle instead. currentQuery keeps the latest text
 * sent, and responses for older text are dropped. The follow button flips the follow state of
 * lastSearchResult on the server. When the user becomes followed, their row is deleted from
 * UsersOnContacts through the SQLite helper, which is opened in onCreate and closed in onDestroy.
 */
package elritec.apps.oneminute.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.SearchUserResponse;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.onboarding.SelectHandleActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class SearchByUserIdActivity extends AppCompatActivity {

    private OneMinApis apiClient;
    /**
     * Result currently shown, read by the follow button; null until a search returns a found user.
     */
    private SearchUserResponse lastSearchResult;
    private View loadingIndicator;
    private TextView ownUserNameText;
    private TextView searchErrorMessage;
    private View searchResultContainer;
    private ImageButton toggleFollowButton;
    /**
     * Latest non-empty text sent. Clearing the field does not reset it, so clearing and retyping
     * the same text sends no new request.
     */
    private String currentQuery = "";
    private TextView resultNameText;
    private OneminSqliteOpenHelper sqliteOpenHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_by_user_id_activity);

        sqliteOpenHelper = new OneminSqliteOpenHelper(this);
        loadingIndicator = findViewById(R.id.progress_bar);
        ownUserNameText = (TextView) findViewById(R.id.own_user_name_text);
        searchErrorMessage = (TextView) findViewById(R.id.search_error_message);
        searchResultContainer = findViewById(R.id.search_result_container);
        resultNameText = (TextView) findViewById(R.id.name_text);
        toggleFollowButton = (ImageButton) findViewById(R.id.follow_toggle_button);
        final SearchView searchView = (SearchView) findViewById(R.id.search_view);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before finishing, since it was forced open in onCreate.
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                SearchByUserIdActivity.this.finish();
            }
        });

        apiClient = OneMinApisUtil.getApisHandler(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is a no-op that still reports the event as handled, because searching
                // already happens on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newQuery) {
                searchErrorMessage.setVisibility(View.GONE);
                if (TextUtils.isEmpty(newQuery)) {
                    searchResultContainer.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    ownUserNameText.setVisibility(View.VISIBLE);
                } else if (!newQuery.equals(currentQuery)) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    ownUserNameText.setVisibility(View.GONE);
                    currentQuery = newQuery;
                    apiClient.searchUser(newQuery, new Callback<SearchUserResponse>() {
                        @Override
                        public void success(SearchUserResponse searchUserResponse, Response response) {
                            // A null id marks "not found", shown only for the current query; a
                            // stale one falls through to the check below.
                            if (searchUserResponse.getId() == null && newQuery.equals(currentQuery)) {
                                loadingIndicator.setVisibility(View.GONE);
                                searchResultContainer.setVisibility(View.GONE);
                                searchErrorMessage.setVisibility(View.VISIBLE);
                                searchErrorMessage.setText(Html.fromHtml(
                                        getString(R.string.search_not_found, newQuery)));
                            } else if (currentQuery != null && !currentQuery.equals(newQuery)) {
                                // We got back a result for an older query. Ignore it.
                            } else {
                                // Found user for the current query: shows the name, keeps the
                                // result for the follow button, and picks the unfollow icon if
                                // already followed.
                                searchResultContainer.setVisibility(View.VISIBLE);
                                loadingIndicator.setVisibility(View.GONE);
                                resultNameText.setText(searchUserResponse.getUsername());
                                lastSearchResult = searchUserResponse;
                                toggleFollowButton.setImageResource(searchUserResponse.isFollowing()
                                        ? R.drawable.unfollow_button
                                        : R.drawable.follow_button);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.error("failed to search user", error);
                            // Failures are not checked against currentQuery, so a failed older
                            // request also hides the spinner and shows the error toast.
                            loadingIndicator.setVisibility(View.GONE);
                            Toast.makeText(SearchByUserIdActivity.this, R.string.error_search, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return true;
            }
        });

        toggleFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id string is parsed to a long, and the request asks for the opposite of the
                // shown follow state.
                final long userId = Long.parseLong(lastSearchResult.getId());
                apiClient.updateFollowing(userId, !lastSearchResult.isFollowing(), new Callback<FollowingState>() {
                    @Override
                    public void success(FollowingState followingState, Response response) {
                        if (followingState.isFollowing()) {
                            // Drop the now followed user from UsersOnContacts.
                            UsersOnContacts.delete(sqliteOpenHelper.getWritableDatabase(), Long.toString(userId));
                        }
                        // A new search may replace lastSearchResult while the request runs. The
                        // flag and icon are updated only if the same user is still shown; for
                        // example, after following user 7 and then finding user 9, user 9's icon
                        // is left alone.
                        long lastSearchResultUserId = Long.parseLong(lastSearchResult.getId());
                        if (lastSearchResultUserId == userId) {
                            lastSearchResult.setFollowing(followingState.isFollowing());
                            toggleFollowButton.setImageResource(followingState.isFollowing()
                                    ? R.drawable.unfollow_button
                                    : R.drawable.follow_button);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error("failed to update follow state of user", error);
                        Toast.makeText(SearchByUserIdActivity.this, R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open so typing can start at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so a handle chosen in SelectHandleActivity appears on return.
        if (Preferences.contains(this, "userHandle")) {
            ownUserNameText.setText(Html.fromHtml(getString(R.string.own_username_text, Preferences.getString(this, "userHandle", ""))));
            // Removes the earlier prompt listener once a handle exists.
            ownUserNameText.setOnClickListener(null);
        } else {
            ownUserNameText.setText(getString(R.string.username_set_call));
            ownUserNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SearchByUserIdActivity.this, SelectHandleActivity.class));
                }
            });
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper whose writable database the follow callback uses.
        sqliteOpenHelper.close();
        super.onDestroy();
    }
}
