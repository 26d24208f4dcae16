/*
 * Shows the user's notifications in a pull-to-refresh list with paging, and opens the comments
 * screen for a tapped row's post. pagingKey is the shared state: null asks the server for the
 * first page, and each successful response replaces it with the next page's key, or null when no
 * pages remain. Pull to refresh resets it and refetches, the tail helper fetches more only while a
 * key exists, and onCreateView starts the first load. Both callbacks end by hiding the spinners
 * and telling the tail helper how loading ended.
 */
package elritec.apps.oneminute.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.UserNotification;
import elritec.apps.oneminute.api.UserNotificationsResponse;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.util.LoadingListTailHelper;

public class NotificationFragment extends Fragment {

    private ListView listView;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout listViewContainer;
    private View loadingIndicator;
    private LoadingListTailHelper loadingTailHelper;
    private OneMinApis apiHelper;
    private View noNotificationTextView;
    /**
     * Key of the next page to request; null before the first load and after the last page.
     */
    private String pagingKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_fragment, container, false);

        listViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_container);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        loadingIndicator = rootView.findViewById(R.id.progress_bar);
        noNotificationTextView = rootView.findViewById(R.id.no_notification_text);

        adapter = new NotificationAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped notification's post id and whether that post is private.
                getActivity().startActivity(CommentsActivity.intentForDetailWithId(getActivity(), adapter.getItem(position).postId, adapter.getItem(position).isPrivate));
            }
        });

        // Set reasonable width
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The adapter needs the screen width before it is attached and its rows are drawn.
        adapter.init(getActivity(), outMetrics.widthPixels);

        apiHelper = OneMinApisUtil.getApisHandler(getActivity());

        // Pull to refresh
        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the key makes the next fetch a first-page request, which replaces the
                // current rows.
                pagingKey = null;
                fetchNotifications();
            }
        });
        listViewContainer.setColorSchemeResources(R.color.pull_to_refresh_color_1, R.color.pull_to_refresh_color_2);

        // Pagination
        ProgressBar tailLoadIndicator = new ProgressBar(getActivity());
        tailLoadIndicator.setVisibility(View.INVISIBLE);
        loadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                // More rows are fetched only when the last response left a next-page key.
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                fetchNotifications();
            }
        };

        listView.setAdapter(adapter);
        fetchNotifications();

        return rootView;
    }

    private void fetchNotifications() {
        // The key sent with this request: a refresh can reset pagingKey while a tail request is
        // out.
        final String requestKey = pagingKey;
        apiHelper.getNotifications(requestKey, new Callback<UserNotificationsResponse>() {
            @Override
            public void success(UserNotificationsResponse userNotificationsResponse, Response response) {
                // A callback can arrive after the fragment's activity is gone or finishing; its
                // views are then left untouched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                List<UserNotification> notifications = userNotificationsResponse.notifications;
                // A null or empty first page hides the list and shows the empty-state text; a null
                // or empty later page leaves the rows shown.
                if (notifications == null || notifications.isEmpty()) {
                    if (requestKey == null) {
                        listViewContainer.setVisibility(View.GONE);
                        noNotificationTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null requestKey means this was a first-page fetch and the old rows are
                    // replaced.
                    if (requestKey == null) {
                        adapter.clear();
                    }
                    adapter.addNotifications(notifications);
                    listViewContainer.setVisibility(View.VISIBLE);
                    noNotificationTextView.setVisibility(View.GONE);
                }
                // The next key is taken even from an empty page. A null key marks the list
                // complete, and shouldFetch returns false from then on until a refresh.
                pagingKey = userNotificationsResponse.pagingKey;

                if (pagingKey == null) {
                    loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
                } else {
                    loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
                }
                // The initial progress bar and the pull-to-refresh spinner are both cleared,
                // whichever request finished.
                loadingIndicator.setVisibility(View.GONE);
                listViewContainer.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // On error pagingKey keeps its old value, so a later tail fetch or refresh asks
                // for the same page again.
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
                listViewContainer.setRefreshing(false);
            }
        });
    }
}
