/*
 * Shows the user's own posts in a swipe-to-refresh list, along with the total likes the user has
 * received. onCreateView wires the views and adapter callbacks and fires the first feed request
 * through FeedApiHelper. Results come back as MyFeedLoadedEvent through EventBus to onEvent, which
 * sets list visibility, stores the paging key and reports the tail state. The paging key is shared
 * by onEvent, the refresh listener and the tail helper, and null means there is no further page to
 * fetch. EventBus registration made in onCreateView is undone in onDestroyView.
 */
package elritec.apps.oneminute.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.BasePostAdapter;
import elritec.apps.oneminute.MyFeedPostAdapter;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.LikeTotal;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.MyFeedLoadedEvent;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.settings.SettingsActivity;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Preferences;

public class MyFeedFragment extends Fragment {
    private SwipeRefreshLayout listViewContainer;
    private ListView listView;
    private LoadingListTailHelper loadingTailHelper;
    /**
     * Key for the next feed page, as given by the last successful result. It is null when no
     * further page exists or while a refresh is reloading the first page.
     */
    private String pagingKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.myfeed_fragment, container, false);
        // Registered here and unregistered in onDestroyView, so onEvent runs only while this view
        // exists, which its getView() calls rely on.
        EventBus.getDefault().register(this);


        final TextView myTotalLikesView = (TextView) rootView.findViewById(R.id.my_total_likes);
        final SharedPreferences prefs = Preferences.getSharedPreferences(getActivity());
        // Shows the cached count at once, or 0 on first run. A successful request overwrites both
        // the text and the cache, and a failure leaves the cached value shown.
        myTotalLikesView.setText(Integer.toString(prefs.getInt("myLikedCount", 0)));
        final OneMinApis apiCaller = OneMinApisUtil.getApisHandler(getActivity());
        apiCaller.getObtainedLikes(new Callback<LikeTotal>() {
            @Override
            public void success(LikeTotal likeTotal, Response response) {
                myTotalLikesView.setText(Integer.toString(likeTotal.getTotal()));
                prefs.edit().putInt("myLikedCount", likeTotal.getTotal()).commit();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Acknowledge pending notifications
        new OneMinAuthHelper(getActivity()).sendNotificationAckIfNecessary();

        // Get ListView Container
        listViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_container);

        // Get ListView object from xml
        listView = (ListView) rootView.findViewById(R.id.post_list);

        // Define a new Adapter
        final MyFeedPostAdapter adapter = new MyFeedPostAdapter();

        // Assign the adapter to ListView
        listView.setAdapter(adapter);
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
                // A post with the id "dummy_post" takes no like; its id would also not parse as a
                // long below.
                if ("dummy_post".equals(post.id)) {
                    return;
                }
                // Optimistic like: the count is raised and redrawn before the request and undone
                // in failure. When addLike returns false, nothing is redrawn or sent.
                if (post.addLike()) {
                    adapter.notifyDataSetChanged();
                    apiCaller.likePost(Long.parseLong(post.id), post.getMyLikes(), new Callback<Void>() {
                        @Override
                        public void success(Void v, Response response) {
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
                startActivity(NearbyFeedActivity.createIntent(getActivity(), adapter.getItem(position).id,
                        adapter.getItem(position).location));
            }
        });

        // Request feed
        final FeedApiHelper feedApiHelper = new FeedApiHelper(getActivity());

        // SwipeRefreshLayout listening on swipe down to refresh
        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the key keeps the tail helper from asking for an old page while the
                // first page reloads. Emptying the adapter makes onEvent's empty check reflect
                // only the new results.
                pagingKey = null;
                feedApiHelper.requestMyFeed();
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the photo screen a copy of the current posts, with the tapped position as
                // its start.
                startActivity(FullScreenPhotosActivity.createIntent(getActivity(),
                        new ArrayList<>(adapter.getPosts()), position));
            }
        });

        ProgressBar tailLoadIndicator = new ProgressBar(getActivity());
        tailLoadIndicator.setVisibility(View.INVISIBLE);
        // The tail helper gets shouldFetch, which is true only while a paging key is held, and
        // fetchTail, which requests the page after that key. onEvent reports each outcome back
        // through notifyLoadingCompletion.
        loadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                feedApiHelper.requestMyFeed(pagingKey);
            }
        };
        // First-page request. The progress bar stays visible until the first result arrives.
        feedApiHelper.requestMyFeed();

        rootView.findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Called by EventBus for each feed result. The refresh spinner and the progress bar stop on
     * success and on error alike. An error changes only the tail state, not list visibility.
     */
    public void onEvent(MyFeedLoadedEvent event) {
        listViewContainer.setRefreshing(false);
        getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (event.getError() != null) {
            // pagingKey is left unchanged on error, so it still points at the page that failed.
            loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
        } else {
            listViewContainer.setColorSchemeResources(R.color.pull_to_refresh_color_1, R.color.pull_to_refresh_color_2);
            // A null or empty page hides the list and shows the no-post message, unless earlier
            // pages already listed posts.
            if (event.getPosts() != null && event.getPosts().size() > 0) {
                listView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.no_post_message).setVisibility(View.GONE);
            } else if (listView.getAdapter().isEmpty()) {
                listView.setVisibility(View.GONE);
                getView().findViewById(R.id.no_post_message).setVisibility(View.VISIBLE);
            }
            // For example, a result carrying a next key gives PARTIALLY_LOADED and a later tail
            // fetch asks for that key; a result with no key gives COMPLETE_LOADED and stops
            // further fetching.
            pagingKey = event.getPagingKey();
            if (pagingKey == null) {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }
        }
    }

}
