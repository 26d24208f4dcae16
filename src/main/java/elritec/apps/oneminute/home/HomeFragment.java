/*
 * Shows the following feed as a list that can be refreshed by swiping, filtered from a search box
 * and paged from the bottom. Each feed page is requested through FeedApiHelper and comes back as a
 * FollowingFeedLoadedEvent on the EventBus. That event replaces or extends HomeFeedPostAdapter's
 * posts and stores the paging key that LoadingListTailHelper needs to fetch the next page. Other
 * bus events patch the adapter in place: new or deleted posts, comments, subscription results,
 * push notifications and spam report requests. The fragment registers with the bus in onCreateView
 * and unregisters in onDestroyView, so it handles events only between those two calls.
 */
package elritec.apps.oneminute.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.BasePostAdapter;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.api.Referral;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.CommentButtonClickedEvent;
import elritec.apps.oneminute.events.CommentPostedEvent;
import elritec.apps.oneminute.events.FollowingFeedLoadedEvent;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.events.PostDeletedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.events.SubscriptionEvent;
import elritec.apps.oneminute.events.SubscriptionPushNotificationReceivedEvent;
import elritec.apps.oneminute.friends.AddFriendsActivity;
import elritec.apps.oneminute.friends.AddUserDialogs;
import elritec.apps.oneminute.friends.FollowHelper;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.onboarding.SelectHandleActivity;
import elritec.apps.oneminute.ping.FriendPingHelper;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class HomeFragment extends Fragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Last search text seen. onQueryTextChange compares against it to skip repeat filtering, and
     * each page load reapplies it. It starts empty, so no filter runs until the user types.
     */
    private String query = "";
    private HomeFeedPostAdapter adapter;
    private FeedApiHelper feedApiHelper;
    private FollowHelper followHelper;
    private SwipeRefreshLayout listViewContainer;
    private ListView listView;
    private FriendPingHelper friendPingHelper;
    private LoadingListTailHelper loadingTailHelper;
    /**
     * Key for the next feed page, taken from the last successful load. Null means the last page
     * was reached or a refresh cleared it, and shouldFetch then returns false.
     */
    private String pagingKey;
    private View progressBar;
    private SearchView searchView;
    private OneMinApis apiCaller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // Must be set before downloadShareUrlIfNecessary runs, because that method calls the API
        // through it.
        apiCaller = OneMinApisUtil.getApisHandler(getActivity());
        downloadShareUrlIfNecessary();
        // Registration comes before openFollowingFeed at the end of this method, so the event for
        // that first request already has a subscriber.
        EventBus.getDefault().register(this);
        adapter = new HomeFeedPostAdapter();
        feedApiHelper = new FeedApiHelper(getActivity());
        followHelper = new FollowHelper(getActivity());
        friendPingHelper = new FriendPingHelper(getActivity());
        new OneMinAuthHelper(getActivity()).sendNotificationAckIfNecessary();
        listViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_container);
        listView = (ListView) rootView.findViewById(R.id.post_list);
        progressBar = rootView.findViewById(R.id.progress_bar);
        searchView = (SearchView) rootView.findViewById(R.id.search_view);
        listView.setAdapter(adapter);
        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refresh();
            }
        });
        listViewContainer.setColorSchemeResources(R.color.pull_to_refresh_color_1, R.color.pull_to_refresh_color_2);
        adapter.setDividerHeight(listView.getDividerHeight());
        adapter.setOnCommentAreaClickListener(new BasePostAdapter.OnCommentAreaClickListener() {
            @Override
            public void onClick(int position) {
                startActivity(CommentsActivity.intentForDetail(getActivity(), adapter.getItem(position)));
            }
        });
        adapter.setOnLikeIconClickListener(new BasePostAdapter.OnLikeIconClickListener() {
            @Override
            public void onClick(int position) {
                final HomeFeedItem post = adapter.getItem(position);
                // addLike returns true only when a like was actually added. The list is redrawn
                // before the request, and a failed request takes the local like back.
                if(post.addLike()) {
                    adapter.notifyDataSetChanged();
                    // post.id must be a numeric string or parseLong throws. getMyLikes is read
                    // after addLike, so the count sent already includes the new like.
                    apiCaller.likePost(Long.parseLong(post.id), post.getMyLikes(), new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, retrofit.client.Response response) {
                            Amplitude.logEvent("Post liked");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Undoes the optimistic like so the shown count matches the server
                            // again.
                            post.removeLike();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        adapter.setOnLocationClickListener(new BasePostAdapter.OnLocationClickListener() {
            @Override
            public void onClick(int position) {
                startActivity(NearbyFeedActivity.createIntent(getActivity(), adapter.getItem(position).id, adapter.getItem(position).location));
            }
        });
        adapter.setOnHandleClickListener(new HomeFeedPostAdapter.OnHandleClickListener() {

            @Override
            public void onClick(int position) {
                final HomeFeedItem post = adapter.getItem(position);
                final String handle = post.handle;
                // A post with an empty handle ignores the tap. Otherwise there are three cases:
                // your own handle shows a toast, a user you don't follow opens the follow dialog,
                // and a followed user has their subscription toggled.
                if (!TextUtils.isEmpty(handle)) {
                    final String myHandle = Preferences.getString(getActivity(), "userHandle", "");
                    if (myHandle.equals(handle)) {
                        Toast.makeText(getActivity(), R.string.it_is_you, Toast.LENGTH_SHORT).show();
                    } else if (!post.followingUser) {
                        AddUserDialogs.showAddUserDialog(getActivity(), post.userId, post.handle, followHelper, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.follow_done_message,
                                        post.handle), Toast.LENGTH_LONG).show();
                                // Only the local copy is marked as followed, and only after the
                                // dialog's follow action reports success through this Runnable.
                                post.followingUser = true;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Passes the opposite of the current subscribed flag, so each tap toggles
                        // it. The adapter changes only when a successful SubscriptionEvent
                        // arrives.
                        friendPingHelper.subscribe(handle, post.userId, !post.subscribed);
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeFeedItem post = adapter.getItem(position);
                // Posts with an empty id don't open the photo screen. The activity gets a copy of
                // the adapter's list plus the tapped position.
                if (!TextUtils.isEmpty(post.id)) {
                    startActivity(FullScreenPhotosActivity.createIntent(getActivity(),
                            new ArrayList<HomeFeedItem>(adapter.getPosts()), position));
                }
            }
        });

        ProgressBar tailLoadIndicator = new ProgressBar(getActivity());
        // Kept invisible at first; LoadingListTailHelper uses it as the loading indicator at the
        // bottom of the list.
        tailLoadIndicator.setVisibility(View.INVISIBLE);

        loadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                // Asks for the page after pagingKey. The result comes back as a
                // FollowingFeedLoadedEvent that is not the first page, so the posts are appended.
                feedApiHelper.fetchFollowingFeed(pagingKey);
            }
        };

        rootView.findViewById(R.id.world_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Only a HomeActivity host can open the world screen. The click is logged to
                // Amplitude either way.
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).openWorldScreen();
                }

                Amplitude.logEvent("Click world button from home");
            }
        });

        final View addFriendButton = rootView.findViewById(R.id.add_friend_button);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddFriendsActivity.class));
                Amplitude.logEvent("Click add friend button from home");
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search box is expanded, the add-friend button is hidden and the search
                // view fills the full width; onClose reverses both.
                addFriendButton.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = searchView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(params);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                addFriendButton.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = searchView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchView.setLayoutParams(params);
                // Clears any typed text when the box closes, so the list is not left filtered by a
                // query the user can no longer see.
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    searchView.setQuery(null, true);
                }
                // Returning false lets SearchView go on with its own collapse handling.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed with no further action, because filtering already happens on
                // each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                // Null or unchanged text does nothing. Typing "ab" and then pasting "ab" again
                // filters only once.
                if (newQuery != null && !newQuery.equals(query)) {
                    query = newQuery;
                    if (adapter != null) {
                        adapter.getFilter().filter(query);
                    }

                }
                return true;
            }
        });

        // Loads the first page each time the view is created.
        openFollowingFeed();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the feed when the last load is older than 30 minutes
        final long lastLoadMillis = Preferences.getLong(getActivity(), "lastFollowingFeedLoadMillis", 0L);
        // 1000 * 60 * 30 = 1,800,000 ms. If the timestamp is missing, its default of 0 makes the
        // difference huge, so the feed always refreshes.
        if (System.currentTimeMillis() - lastLoadMillis > 1000 * 60 * 30) {
            refresh();
        }

        // With no stored handle, the user is sent to pick one. This check runs on every resume
        // until a handle is saved.
        if (Preferences.getString(getActivity(), "userHandle", "").isEmpty()) {
            startActivity(new Intent(getActivity(), SelectHandleActivity.class));
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void openFollowingFeed() {
        // Starts a fresh first-page load: it shows the full progress bar, resets the tail state,
        // empties the list and requests with a null key.
        progressBar.setVisibility(View.VISIBLE);
        loadingTailHelper.reset();
        adapter.clear();
        adapter.notifyDataSetChanged();
        feedApiHelper.fetchFollowingFeed(null);

    }

    public void onEventMainThread(NewPostSavedEvent event) {
        adapter.addOrUpdatePostByHandle(event.getPost());
    }

    public void onEventMainThread(SubscriptionEvent event) {
        if (event.getError() == null) {
            adapter.updateSubscription(event.getUserId(), event.isSubscribed());
        }
    }

    public void onEventMainThread(FollowingFeedLoadedEvent event) {
        // Stops the swipe spinner whether the load worked or failed.
        listViewContainer.setRefreshing(false);
        if (event.getError() != null) {
            // On error the current posts and the progress bar are left as they are; only the tail
            // helper is told about the failure.
            loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
        } else {
            // The load time is saved only on success, so onResume keeps retrying until a load
            // succeeds.
            Preferences.getSharedPreferencesEditor(getActivity())
                    .putLong("lastFollowingFeedLoadMillis",
                            System.currentTimeMillis()).commit();
            progressBar.setVisibility(View.GONE);
            pagingKey = event.getPagingKey();
            // A null key means the server has no more pages, which stops tail fetching through
            // shouldFetch.
            if (pagingKey == null) {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }
            // A first page replaces the list and later pages are appended. A refresh therefore
            // drops any stale posts that arrive between the clear and this event.
            if (event.isFirstPage()) {
                adapter.clear();
            }
            adapter.addPosts(event.getPosts());
            adapter.notifyDataSetChanged();
            // New posts are added unfiltered, so the current query is applied again to hide posts
            // that don't match.
            if (!TextUtils.isEmpty(query)) {
                adapter.getFilter().filter(query);
            }
            if (event.isFirstPage()) {
                // After a first page, the list jumps back to the top; the call is skipped if the
                // activity is gone or finishing.
                runOnActivityUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionAfterHeaderView();
                    }
                });
            }
        }
    }

    public void onEventMainThread(SubscriptionPushNotificationReceivedEvent event) {
        String userId = event.getUserId();
        // The lookup runs only for a known user while the fragment is attached. The success
        // callback checks isAdded again, because the response may arrive after the fragment is
        // detached.
        if (userId != null && isAdded() && getContext() != null) {
            OneMinApisUtil.getApisHandler(getContext()).getLatestPost(userId, new Callback<HomeFeedItem>() {
                @Override
                public void success(HomeFeedItem item, Response response) {
                    // The latest post replaces that user's existing entry or is added, keyed by
                    // handle; failures are ignored.
                    if (item != null && isAdded()) {
                        adapter.addOrUpdatePostByHandle(item);
                    }
                }

                @Override
                public void failure(RetrofitError ignore) {
                }
            });
        }
    }

    public void onEventMainThread(PostDeletedEvent event) {
        adapter.removePostById(event.getPostId());
    }

    public void onEventMainThread(CommentPostedEvent commentPostedEvent) {
        adapter.addComment(commentPostedEvent.getPostId(), commentPostedEvent.getComment());
    }

    /**
     * Uses onEvent rather than onEventMainThread, so EventBus delivers it on the posting thread.
     * The dialog is shown only while the activity exists and isn't finishing.
     */
    public void onEvent(SpamReportRequestEvent event) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final String postId = event.getPostId();
            new AlertDialog.Builder(activity)
                    .setMessage("Report this post as spam?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleSpamReport(postId);
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The post is removed from the list right after the report request is sent, without waiting
     * for the result. Success and failure are only logged.
     */
    private void handleSpamReport(String postId) {
        apiCaller.spamReport(postId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Logger.debug(response);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.warn(error);
            }
        });
        adapter.removePostById(postId);
        adapter.notifyDataSetChanged();
    }

    public void onEvent(CommentButtonClickedEvent event) {
        startActivity(CommentsActivity.intentForDetail(getActivity(), event.getPost()));
    }

    private void refresh() {
        // A null key asks for the first page, and clearing pagingKey stops tail fetches until that
        // page sets a new key.
        feedApiHelper.fetchFollowingFeed(null);
        adapter.clear();
        adapter.notifyDataSetChanged();
        pagingKey = null;
        // When the swipe spinner is already showing, the progress bar stays hidden so two loading
        // indicators never appear together.
        progressBar.setVisibility(listViewContainer.isRefreshing() ? View.GONE : View.VISIBLE);
    }

    private void downloadShareUrlIfNecessary() {
        // Runs only while no referral link is stored. An empty link is never saved, so the request
        // repeats on the next view creation.
        if (!Preferences.contains(getActivity(), "referralLink")) {
            apiCaller.getReferralLink(new Callback<Referral>() {
                @Override
                public void success(Referral referral, Response response) {
                    Logger.debug("referral link obtained: " + referral.getLink());
                    // The activity is checked again because the response may arrive after the
                    // fragment is detached.
                    if (!TextUtils.isEmpty(referral.getLink()) && getActivity() != null) {
                        Preferences.getSharedPreferencesEditor(getActivity()).
                                putString("referralLink", referral.getLink()).commit();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.error("fail to get referral link", error);
                }
            });
        }
    }

    /**
     * Posts the runnable to the activity's UI thread. It is silently dropped if the fragment has
     * no activity or the activity is finishing.
     */
    private void runOnActivityUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }
}
