/*
 * Shows a paged group feed in a pull-to-refresh list and turns taps on its rows into other screens
 * or network actions. onCreateView builds the views, wires every listener, registers on the
 * default EventBus and asks FeedApiHelper for the first page; each reply comes back as a
 * GroupFeedLoadedEvent to onEventMainThread, which appends the posts to the adapter and stores the
 * next paging key. The key is the state shared by refresh, tail loading and the event handler:
 * refresh clears it, each successful reply replaces it, and more pages are fetched only while it
 * is set. Registration in onCreateView is paired with unregistration in onDestroyView.
 */
package elritec.apps.oneminute;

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
import android.widget.Toast;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.GroupFeedLoadedEvent;
import elritec.apps.oneminute.friends.AddFriendsActivity;
import elritec.apps.oneminute.friends.AddUserDialogs;
import elritec.apps.oneminute.friends.FollowHelper;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.ping.FriendPingHelper;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Preferences;

public class DirectsFragment extends Fragment {

    private FeedApiHelper feedApiHelper;
    private SwipeRefreshLayout listViewContainer;
    private ListView listView;
    private MainFeedPostAdapter adapter;
    private LoadingListTailHelper loadingTailHelper;
    /**
     * Key of the next page from the last successful reply; null before the first reply, after a
     * refresh and once the last page has arrived.
     */
    private String pagingKey;
    private View progressBar;
    private FollowHelper followHelper;
    private FriendPingHelper friendPingHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.directs_fragment, container, false);
        listViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_container);
        listView = (ListView) rootView.findViewById(R.id.list);
        progressBar = rootView.findViewById(R.id.progress_bar);

        rootView.findViewById(R.id.add_friend_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddFriendsActivity.class));
            }
        });

        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the key and emptying the adapter makes the refreshed reply start a new
                // list, because onEventMainThread appends posts rather than replacing them.
                pagingKey = null;
                feedApiHelper.requestGroupFeed(null);
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        });
        listViewContainer.setColorSchemeResources(R.color.pull_to_refresh_color_1,
                R.color.pull_to_refresh_color_2);
        // Registering before the first request is sent lets its reply reach onEventMainThread.
        EventBus.getDefault().register(this);
        adapter = new MainFeedPostAdapter();
        feedApiHelper = new FeedApiHelper(getActivity());
        feedApiHelper.requestGroupFeed(null);
        followHelper = new FollowHelper(getActivity());
        friendPingHelper = new FriendPingHelper(getActivity());
        listView.setAdapter(adapter);
        adapter.setDividerHeight(listView.getDividerHeight());
        adapter.setOnCommentAreaClickListener(new BasePostAdapter.OnCommentAreaClickListener() {
            @Override
            public void onClick(int position) {
                startActivity(CommentsActivity.intentForDetail(
                        getActivity(), adapter.getItem(position)));
            }
        });
        adapter.setOnLikeIconClickListener(new BasePostAdapter.OnLikeIconClickListener() {
            @Override
            public void onClick(final int position) {
                final HomeFeedItem post = adapter.getItem(position);
                // A like is sent only when addLike reports a change, and never for the placeholder
                // id dummy_post, which Long.parseLong below could not read.
                if (!"dummy_post".equals(post.id) &&
                        post.addLike()) {
                    // The row is redrawn before the request, so the like shows at once; a failed
                    // request takes it back.
                    adapter.notifyDataSetChanged();
                    OneMinApisUtil.getApisHandler(getActivity())
                            .likePost(Long.parseLong(post.id), post.getMyLikes(),
                                    new Callback<Void>() {
                                        @Override
                                        public void success(Void aVoid, Response response) {
                                            Amplitude.logEvent("Post liked");
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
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
        adapter.setOnHandleClickListener(new MainFeedPostAdapter.OnHandleClickListener() {
            @Override
            public void onClick(int position) {
                // Empty handles do nothing, your own handle only shows a toast, an unfollowed user
                // gets the add-friend dialog, and a followed user gets a push ping.
                final HomeFeedItem post = adapter.getItem(position);
                String recipient = post.handle;
                if (!TextUtils.isEmpty(recipient)) {
                    // Defaults to an empty string; since recipient is non-empty here, a missing
                    // stored handle never matches.
                    String myHandle = Preferences.getString(getActivity(),
                            "userHandle", "");
                    if (myHandle.equals(recipient)) {
                        Toast.makeText(getActivity(), R.string.it_is_you, Toast.LENGTH_SHORT).show();
                        return; //no ping yourself
                    }
                    if (!post.followingUser) {
                        // open the add friend dialogue
                        AddUserDialogs.showAddUserDialog(
                                getActivity(),
                                post.userId,
                                post.handle,
                                followHelper,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.follow_done_message, post.handle),
                                                Toast.LENGTH_LONG).show();
                                        // Flipping the local flag makes the next redraw use the
                                        // follow background and the next tap send a ping instead
                                        // of opening the dialog.
                                        post.followingUser = true;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    } else {
                        friendPingHelper.sendPostPush(recipient);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view,
                                    int position,
                                    long id) {
                HomeFeedItem post = adapter.getItem(position);
                // Rows whose post has no id open nothing; the full-screen viewer gets a new list
                // of all current posts plus the tapped position.
                if (!TextUtils.isEmpty(post.id)) {
                    // clicked on an actual post
                    startActivity(FullScreenPhotosActivity
                            .createIntent(getActivity(),
                                    new ArrayList<HomeFeedItem>(adapter.getPosts()),
                                    position));
                }
            }
        });

        ProgressBar tailLoadIndicator = new ProgressBar(getActivity());
        tailLoadIndicator.setVisibility(View.INVISIBLE);
        // Tail loading is allowed only while a paging key is held, so nothing is fetched before
        // the first reply or after the last page; each fetch asks for the page after the current
        // key.
        loadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                feedApiHelper.requestGroupFeed(pagingKey);
            }
        };
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here matches the registration in onCreateView, so no feed event reaches
        // this fragment after its views are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Handles the replies to the first request, to each refresh and to each tail fetch alike.
     */
    public void onEventMainThread(GroupFeedLoadedEvent event) {
        // The refresh spinner and the first-load progress bar are stopped on both error and
        // success.
        listViewContainer.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        if (event.getError() != null) {
            // On error the paging key is left as it was, so a retry uses the same key.
            loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
        } else {
            // A null key from a successful reply marks the feed fully loaded and stops further
            // tail fetches.
            pagingKey = event.getPagingKey();
            if (pagingKey == null) {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }
            // Posts are appended to what the adapter already holds; a refresh has emptied it
            // beforehand.
            adapter.addPosts(event.getPosts());
            adapter.notifyDataSetChanged();
        }
    }
}
