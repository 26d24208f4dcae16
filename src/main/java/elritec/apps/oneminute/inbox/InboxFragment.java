/*
 * Shows the user's list of photo requests, loaded through the API helper and shown by a
 * PhotoRequestsAdapter, and turns a row tap into either opening the camera or pinging the sender
 * back. A load runs when the view is created and again on each pull-to-refresh, and its result
 * replaces the adapter's rows. The answered group request is taken first from the activity's
 * intent extras and later from GroupPostSubmittedEvent on the event bus, so the adapter can mark
 * that row as answered. When the server returns nothing and onboarding is not yet done, a made-up
 * onboarding request and an explanation header are shown instead of the empty message.
 */
package elritec.apps.oneminute.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.PhotoRequest;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.ping.FriendPingHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class InboxFragment extends Fragment {

    /**
     * Delays each fetch; the posted Runnable runs on the thread this Handler was created on.
     */
    private final Handler mHandler = new Handler();

    private SwipeRefreshLayout listViewContainer;
    private ListView listView;
    private View noRequestsMessageView;
    private PhotoRequestsAdapter adapter;
    private OneMinApis apiHelper;
    private FriendPingHelper friendPingHelper;
    /**
     * The onboarding explanation header, kept so it can be removed before a new one is added and
     * is not shown twice.
     */
    private View headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        listViewContainer = (SwipeRefreshLayout)rootView.findViewById(R.id.list_view_container);
        listView = (ListView)rootView.findViewById(R.id.list_view);
        noRequestsMessageView = rootView.findViewById(R.id.no_content_message_view);

        TextView directHintText = (TextView) rootView
                .findViewById(R.id.direct_hint_in_inbox);
        directHintText.setText(getString(R.string.direct_hint_in_inbox) + "\uD83D\uDE09");

        adapter = new PhotoRequestsAdapter(getActivity());
        apiHelper = OneMinApisUtil.getApisHandler(getActivity());
        friendPingHelper = new FriendPingHelper(getActivity());
        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the answered pair stops the next fetched list from being patched with a
                // row that may already be stale.
                listViewContainer.setRefreshing(true);
                // Set the answered group to null as we get the new items, this item wont be cleared
                // But only for stale data
                adapter.setAnsweredGroupNotification(null, null);
                fetchRequests(2000); // artificially add a delay
            }
        });
        listViewContainer.setColorSchemeResources(R.color.pull_to_refresh_color_1, R.color.pull_to_refresh_color_2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows have no photo request behind them
                if (position < listView.getHeaderViewsCount()) return;
                // List positions count the header rows, so they are subtracted to get the adapter
                // index; with one header, position 1 is item 0.
                PhotoRequest request = adapter.getItem(position - listView.getHeaderViewsCount());
                if (request.isGlobal()) {
                    if (!request.isAnswered) {
                        // Any global request taken up counts as finishing onboarding, so later
                        // empty loads show the empty message and not the onboarding row.
                        Preferences.getSharedPreferencesEditor(getActivity())
                                .putBoolean("onboardingWorldPhotoRequestCompleted", true).apply();
                        if (request.isOnboarding) {
                            startActivity(CameraActivity.createOnboardingPostCameraIntent(getActivity()));
                        } else {
                            startActivity(CameraActivity.createCameraIntentForGlobalFeed(getActivity(),
                                    -1L, request.expireTimeInMillis));
                        }
                    }
                } else {
                    // For a group row that is answered or expired, a tap pings the sender back and
                    // drops the row instead of opening the camera.
                    if (request.isAnswered || request.isExpired()) {
                        friendPingHelper.sendPostPush(request.senderHandle);
                        adapter.removeCellWithGroupNotificationId(request.groupNotificationId);
                        return;
                    }
                    startActivity(CameraActivity.createGroupPostCameraIntent(getActivity(),
                            request.expireTimeInMillis, request.groupNotificationId, request.senderId, request.senderHandle));
                }
            }
        });

        // The extras are read and then removed from the activity's intent, so a later onCreateView
        // on the same intent does not mark the same request again. A missing id comes back as 0L,
        // but the adapter ignores the pair while the handle is null.
        Intent intent = getActivity().getIntent();
        adapter.setAnsweredGroupNotification(intent.getLongExtra("homeActivity:extraGroupNotificationId", 0L), intent.getStringExtra("homeActivity:senderHandle"));
        intent.removeExtra("homeActivity:extraGroupNotificationId");
        intent.removeExtra("homeActivity:senderHandle");

        fetchRequests(0);

        // Registered here and unregistered in onDestroyView, so events only reach the fragment
        // while its views exist.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * greenrobot EventBus delivers this on the main thread, so the adapter can be changed
     * directly.
     */
    public void onEventMainThread(GroupPostSubmittedEvent event) {
        adapter.setAnsweredGroupNotification(event.groupNotificationId, event.senderHandle);
    }

    /**
     * Waits delayTimeInMillis before calling the API. Refresh passes 2000 and the first load
     * passes 0.
     */
    private void fetchRequests(long delayTimeInMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
        apiHelper.getPhotoRequests(new Callback<List<PhotoRequest>>() {

            @Override
            public void success(List<PhotoRequest> photoRequests, Response response) {
                // The answer may arrive after the activity is gone or closing, and then the views
                // are left alone.
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (photoRequests != null && photoRequests.isEmpty() == false) {
                    adapter.setPhotoRequests(photoRequests);
                    listView.setVisibility(View.VISIBLE);
                    noRequestsMessageView.setVisibility(View.GONE);
                } else {
                    boolean onboardingWorldPhotoRequestCompleted = Preferences.getBoolean(InboxFragment.this.getActivity(),
                            "onboardingWorldPhotoRequestCompleted", false);
                    if (onboardingWorldPhotoRequestCompleted) {
                        listView.setVisibility(View.GONE);
                        noRequestsMessageView.setVisibility(View.VISIBLE);
                    } else {
                        PhotoRequest onboardingRequest = new PhotoRequest();
                        onboardingRequest.isOnboarding = true;
                        // The placeholder expires one minute from now, so it is shown as open.
                        onboardingRequest.expireTimeInMillis = System.currentTimeMillis() + 60000L;
                        adapter.setPhotoRequests(Arrays.asList(onboardingRequest));
                        listView.setVisibility(View.VISIBLE);

                        if (headerView != null) {
                            listView.removeHeaderView(headerView);
                        }
                        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.inbox_list_header, null, false);
                        TextView explanationMessage = (TextView) headerView.findViewById(R.id.explanation_message);
                        explanationMessage.setText("📷\n\n" + getString(R.string.inbox_photo_request_explanation_message) + "👇");
                        View dismissButton = headerView.findViewById(R.id.dismiss_button);
                        dismissButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (headerView != null) {
                                    listView.removeHeaderView(headerView);
                                }
                            }
                        });
                        listView.addHeaderView(headerView);
                        noRequestsMessageView.setVisibility(View.GONE);
                    }
                }
                // Both success branches end by stopping the refresh spinner.
                listViewContainer.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                Logger.debug("failed to fetch data", error);
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
                listViewContainer.setRefreshing(false);
            }
        });
            }
        }, delayTimeInMillis);
    }
}
