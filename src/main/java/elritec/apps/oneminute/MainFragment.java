/*
 * Shows a scrolling list of posts that can be switched between a global feed and a location-based
 * local feed with a spinner. Loaded pages come in as HomeFeedLoadedEvent posts on the event bus
 * and fill the adapter. The shared pagingKey lets the list-tail helper request further pages. A
 * placeholder post marked with DUMMY_POST_ID appears at the top after the user posts, and is
 * removed when the post is saved, fails, or shows up in a loaded page. Local feed loading first
 * needs the location permission and a location fix, which may involve a progress dialog, a
 * settings resolution and a LocationSettingsResolvedEvent.
 */
package elritec.apps.oneminute;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.animation.HideOnEndAnimationListener;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.api.Referral;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.CommentButtonClickedEvent;
import elritec.apps.oneminute.events.CommentPostedEvent;
import elritec.apps.oneminute.events.HomeFeedLoadedEvent;
import elritec.apps.oneminute.events.NewPostSaveFailureEvent;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.events.PostDeletedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.events.SubscriptionEvent;
import elritec.apps.oneminute.eyefie.EyefieShareActivity;
import elritec.apps.oneminute.friends.AddUserDialogs;
import elritec.apps.oneminute.friends.FollowHelper;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.onboarding.SelectHandleActivity;
import elritec.apps.oneminute.ping.FriendPingHelper;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.PermissionUtil;
import elritec.apps.oneminute.util.Preferences;

public class MainFragment extends Fragment {
    /**
     * Id of the placeholder post inserted after the user posts. Like and comment clicks compare
     * against it, and it is removed on save, on failure, or when a recent post by the user arrives
     * in a loaded page.
     */
    public static final String DUMMY_POST_ID = "dummy_post";
    /**
     * Request code matched in onRequestPermissionsResult to resume the local feed after the
     * permission prompt.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Decides whether refresh and tail loading fetch the global or the local feed. openMainFeed
     * sets it to true, and openLocalFeed and switchToLocalFeed set it to false.
     */
    private boolean showingMainFeed = true;
    private SwipeRefreshLayout listViewContainer;
    private ListView listView;
    private MainFeedPostAdapter adapter;
    private View progressBar;
    private FeedApiHelper feedApiHelper;
    private LoadingListTailHelper loadingTailHelper;
    /**
     * Cursor for the next page, taken from the last successful HomeFeedLoadedEvent. While it is
     * null, the tail helper does not fetch, so it is null both after the last page and right after
     * refresh.
     */
    private String pagingKey;
    private OneMinApis apiCaller;
    private FollowHelper followHelper;
    /**
     * Set by showGetLocationMessage. The dismiss calls in the location callbacks and the
     * settings-result handler act on the dialog created by the most recent call.
     */
    private ProgressDialog locationLoadingDialog;
    private FriendPingHelper friendPingHelper;
    private PermissionUtil permissionUtil;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.main_fragment, container, false);

        // Used for likes, spam reports and the referral link request.
        apiCaller = OneMinApisUtil.getApisHandler(getActivity());
        permissionUtil = new PermissionUtil(getActivity());

        // Only makes a request when no referral link has been stored yet.
        downloadShareUrlIfNecessary();

        // Paired with the unregister in onDestroyView, so the event handlers below run only while
        // this view exists.
        EventBus.getDefault().register(this);

        adapter = new MainFeedPostAdapter();
        feedApiHelper = new FeedApiHelper(getActivity());
        followHelper = new FollowHelper(getActivity());
        friendPingHelper = new FriendPingHelper(getActivity());

        new OneMinAuthHelper(getActivity()).sendNotificationAckIfNecessary();

        listViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_container);
        listView = (ListView)rootView.findViewById(R.id.post_list);
        progressBar = rootView.findViewById(R.id.progress_bar);

        listView.setAdapter(adapter);

        listViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        listViewContainer.setColorSchemeResources(
                R.color.pull_to_refresh_color_1, R.color.pull_to_refresh_color_2);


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
            public void onClick(int position) {
                final HomeFeedItem post = adapter.getItem(position);
                // The placeholder is skipped because its id is not numeric and Long.parseLong
                // below would throw. The like is shown at once and sent only when addLike returns
                // true.
                if (!DUMMY_POST_ID.equals(post.id) && post.addLike()) {
                    adapter.notifyDataSetChanged();

                    // Sends the post's current getMyLikes value rather than a change.
                    apiCaller.likePost(Long.parseLong(post.id), post.getMyLikes(), new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            Amplitude.logEvent("Post liked");
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            // Rolls back the optimistic like when the request fails.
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
                startActivity(NearbyFeedActivity.createIntent(getActivity(),
                        adapter.getItem(position).id,
                        adapter.getItem(position).location));
            }
        });

        adapter.setOnHandleClickListener(new MainFeedPostAdapter.OnHandleClickListener() {
            @Override
            public void onClick(final int position) {
                final HomeFeedItem post = adapter.getItem(position);
                final String recipient = post.handle;
                // Posts without a handle do nothing on handle click.
                if (TextUtils.isEmpty(recipient)) {
                    return;
                }

                String myHandle = Preferences.getString(getActivity(), "userHandle", "");
                // Tapping your own handle only shows a toast; the stored handle defaults to empty,
                // which never equals the non-empty recipient.
                if (myHandle.equals(recipient)) {
                    Toast.makeText(getActivity(), R.string.it_is_you, Toast.LENGTH_SHORT).show();
                } else if (!post.followingUser) {
                    AddUserDialogs.showAddUserDialog(getActivity(), post.userId, post.handle,
                            followHelper, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.follow_done_message, post.handle), Toast.LENGTH_LONG).show();
                                    post.followingUser = true;
                                    post.subscribed = true;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                } else {
                    // For an already followed user, this requests the opposite of the current
                    // subscription state. The list is updated later, when a SubscriptionEvent
                    // without an error arrives.
                    friendPingHelper.subscribe(recipient, post.userId, !post.subscribed);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                HomeFeedItem post = adapter.getItem(position);
                // Items with an empty id do not open the full-screen viewer.
                if (TextUtils.isEmpty(post.id)) {
                    return;
                }

                // Passes a copy of the adapter's posts and the tapped position to the viewer.
                startActivity(FullScreenPhotosActivity.createIntent(getActivity(),
                        new ArrayList<>(adapter.getPosts()), position));
            }
        });

        Spinner feedSpinner = (Spinner) rootView.findViewById(R.id.feed_spinner);
        // Position 0 is the world feed and position 1 is the local feed, the order the selection
        // listener relies on.
        feedSpinner.setAdapter(new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, new String[] {
                getString(R.string.world_view_label), getString(R.string.local_view_label)}));
        feedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    openMainFeed();
                    Amplitude.logEvent("Click world in main");
                } else {
                    // Without the permission, the prompt is shown and the local feed continues
                    // from onRequestPermissionsResult; the analytics event is logged only when the
                    // permission was already granted.
                    if (!permissionUtil.isPermissionGranted(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION_PERMISSION);
                    } else {
                        checkAndRequestLocationAndShowLocalFeed();
                        Amplitude.logEvent("Click nearby in main");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ProgressBar pb = new ProgressBar(getActivity());
        pb.setVisibility(View.INVISIBLE);
        // Fetches the next page only while pagingKey is set, and picks the global or local request
        // from showingMainFeed.
        loadingTailHelper = new LoadingListTailHelper(listView, pb) {
            @Override
            public boolean shouldFetch() {
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                if (showingMainFeed) {
                    feedApiHelper.fetchFeed(pagingKey);
                } else {
                    fetchLocalFeed(pagingKey);
                }
            }
        };

        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Back only acts inside HomeActivity, the same host for which onActivityCreated
                // shows the back button.
                if (activity instanceof HomeActivity) {
                    activity.onBackPressed();
                }
            }
        });

        rootView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EyefieShareActivity.class));
                Amplitude.logEvent("Click share button from main");
            }
        });

        // Starts with the global feed.
        openMainFeed();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Inside HomeActivity the back button is shown and the share button hidden; other hosts
        // get the reverse.
        if (activity instanceof HomeActivity) {
            getView().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.share_button).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.back_button).setVisibility(View.GONE);
            getView().findViewById(R.id.share_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getActivity().getIntent();
        // The flag marks a finished post. It is removed so later resumes do not repeat this, and
        // the placeholder is inserted after openMainFeed has cleared the adapter, because clearing
        // afterwards would drop it.
        if (intent != null &&
                intent.getBooleanExtra("homeActivity:extraKeyPostDone", false)) {
            openMainFeed();
            intent.removeExtra("homeActivity:extraKeyPostDone");
            showPostCompletedImage();

            adapter.insertPostToTop(HomeFeedItem.createDummyPostForNewPost(getActivity(), DUMMY_POST_ID));
        }

        // Refreshes when more than 30 minutes (1,800,000 ms) have passed since the last successful
        // load. The default of 0 makes the first resume refresh; for example, a load 40 minutes
        // ago gives 2,400,000 > 1,800,000.
        long lastLoadMillis = Preferences.getLong(getActivity(), "lastMainFeedLoadMillis", 0L);
        if (System.currentTimeMillis() - lastLoadMillis > 30 * 60 * 1000) {
            refresh();
        }

        String userHandle = Preferences.getString(getActivity(), "userHandle", "");
        // Without a stored handle, the user is sent to choose one.
        if (userHandle.isEmpty()) {
            startActivity(new Intent(getActivity(), SelectHandleActivity.class));
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as from an interrupted prompt, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAndRequestLocationAndShowLocalFeed();
            } else {
                Toast.makeText(getActivity(), R.string.location_permission_error, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkAndRequestLocationAndShowLocalFeed() {
        // A cached location switches straight to the local feed. Otherwise the provider state
        // decides whether to ask for a location or send the user to settings.
        Location location = CurrentLocationHelper.getInstance().getLastKnownLocation();
        if (location == null) {
            LocationManager lm =
                    (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            // With both GPS and network providers off, only the settings dialog is shown and the
            // feed stays as it is.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                CurrentLocationHelper.openDialogToGpsSetting(
                        getActivity(), R.string.local_feed_no_gps_dialog);
            } else {
                // Shows the blocking dialog, asks for one location update, and checks the location
                // settings at the same time. Only RESOLUTION_REQUIRED leads to further action, by
                // starting the system resolution under HomeActivity.REQUEST_LOCATION_SET.
                showGetLocationMessage();

                requestLocationAndShowLocalFeed();

                CurrentLocationHelper.getInstance().checkLocationSettings(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    status.startResolutionForResult(getActivity(), HomeActivity.REQUEST_LOCATION_SET);
                                } catch (IntentSender.SendIntentException e) {
                                    Logger.error("PendingIntent unable to execute request.", e);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Logger.warn("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                                break;
                        }
                    }
                });
            }
        } else {
            switchToLocalFeed(location);
        }
    }

    /**
     * Same provider logic as checkAndRequestLocationAndShowLocalFeed, but it keeps the current
     * list and passes the given key through. refresh calls it with null, and the tail helper calls
     * it with the stored pagingKey.
     */
    private void fetchLocalFeed(final String pagingKey) {
        Location location = CurrentLocationHelper.getInstance().getLastKnownLocation();
        if (location != null) {
            feedApiHelper.fetchLocalFeed(location, pagingKey);
        } else {
            LocationManager lm =
                    (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                CurrentLocationHelper.openDialogToGpsSetting(
                        getActivity(), R.string.local_feed_no_gps_dialog);
            } else {
                showGetLocationMessage();

                CurrentLocationHelper.getInstance().askOneShotLocationUpdate(new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        // Routed through runOnActivityUiThread, so the dialog and the request are
                        // skipped once the activity is gone or finishing.
                        runOnActivityUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationLoadingDialog.dismiss();
                                feedApiHelper.fetchLocalFeed(location, pagingKey);
                            }
                        });
                    }
                });
            }
        }
    }

    private void showGetLocationMessage() {
        locationLoadingDialog = new ProgressDialog(getActivity());
        locationLoadingDialog.setMessage(getString(R.string.get_location_message));
        // Not cancelable, so it stays until a location arrives or the settings resolution is
        // cancelled.
        locationLoadingDialog.setCancelable(false);
        locationLoadingDialog.setIndeterminate(true);
        locationLoadingDialog.show();
    }

    private void requestLocationAndShowLocalFeed() {
        CurrentLocationHelper.getInstance().askOneShotLocationUpdate(new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                runOnActivityUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationLoadingDialog.dismiss();
                        openLocalFeed(location);
                    }
                });
            }
        });
    }

    private void showPostCompletedImage() {
        View postCompletedImageView = getView().findViewById(R.id.post_completed_image);
        // Alpha is reset to full before each run, so the image shows again on later posts.
        postCompletedImageView.setAlpha(1.0f);

        // Fades from full opacity out over 1800 ms. The listener is handed the view to act on when
        // the animation ends.
        Animation dismissAnimation = new AlphaAnimation(1.0f, 0.0f);
        dismissAnimation.setAnimationListener(new HideOnEndAnimationListener(postCompletedImageView));
        dismissAnimation.setDuration(1800);
        dismissAnimation.setInterpolator(new DecelerateInterpolator());
        postCompletedImageView.startAnimation(dismissAnimation);
    }

    /**
     * Clears the list before fetching, unlike switchToLocalFeed. There, the old posts stay visible
     * until the first page arrives and its isFirstPage handling clears them.
     */
    public void openLocalFeed(Location location) {
        adapter.clear();
        adapter.notifyDataSetChanged();

        feedApiHelper.fetchLatestLocalFeed(location);
        progressBar.setVisibility(View.VISIBLE);

        loadingTailHelper.reset();
        showingMainFeed = false;
    }

    private void switchToLocalFeed(Location location) {
        getView().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        loadingTailHelper.reset();
        feedApiHelper.fetchLatestLocalFeed(location);
        showingMainFeed = false;
    }

    /**
     * Resets tail loading and empties the list before requesting the first global page, then marks
     * the global feed as active for refresh and paging.
     */
    public void openMainFeed() {
        progressBar.setVisibility(View.VISIBLE);
        loadingTailHelper.reset();
        adapter.clear();
        adapter.notifyDataSetChanged();
        feedApiHelper.fetchLatestFeed();
        showingMainFeed = true;
    }

    /**
     * Subscription changes are applied to the list only when the event carries no error.
     */
    public void onEventMainThread(SubscriptionEvent event) {
        if (event.getError() == null) {
            adapter.updateSubscription(event.getUserId(), event.isSubscribed());
        }
    }

    public void onEventMainThread(HomeFeedLoadedEvent event) {
        // The pull-to-refresh indicator and the progress bar are stopped on both error and
        // success.
        listViewContainer.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        if (event.getError() != null) {
            // On error, the list and the stored load time stay unchanged, and the tail helper is
            // put in its error state.
            loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
        } else {
            // Stores the load time that onResume compares against its 30-minute threshold.
            Preferences
                    .getSharedPreferencesEditor(getActivity())
                    .putLong("lastMainFeedLoadMillis", System.currentTimeMillis())
                    .commit();

            pagingKey = event.getPagingKey();
            // A null key marks the feed as fully loaded, which also makes shouldFetch return
            // false.
            if (pagingKey == null) {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }

            // The placeholder is removed if any loaded post is by the stored user id and created
            // within one hour (3,600,000 ms) either side of now. For example, a post of the user's
            // from 20 minutes ago gives 1,200,000 ≤ 3,600,000, so the placeholder goes. The stored
            // id defaults to "-1", which matches no real user id.
            for (HomeFeedItem post : event.getPosts()) {
                if (post.userId == Long.parseLong(Preferences.getString(getActivity(), "userId", "-1"))
                        && Math.abs(post.createdAtMillis - System.currentTimeMillis()) <= 60 * 60 * 1000) {
                    adapter.removePostById(DUMMY_POST_ID);
                }
            }

            // A first page replaces the list and later pages append. The placeholder removal above
            // happens before this clear either way.
            if (event.isFirstPage()) {
                adapter.clear();
            }
            adapter.addPosts(event.getPosts());
            adapter.notifyDataSetChanged();

            if (event.isFirstPage()) {
                // Scrolls back to the top after a first page.
                runOnActivityUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionAfterHeaderView();
                    }
                });
            }
        }
    }

    public void onEventMainThread(NewPostSavedEvent event) {
        // Only global-feed posts are added. The saved post goes to the top and the placeholder is
        // removed in the same redraw.
        if (event.isGlobalFeedPost()) {
            HomeFeedItem post = event.getPost();
            adapter.insertPostToTop(post);
            adapter.removePostById(DUMMY_POST_ID);
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(PostDeletedEvent e) {
        adapter.removePostById(e.getPostId());
    }

    public void onEventMainThread(NewPostSaveFailureEvent event) {
        // The placeholder is removed for any cause. EXPIRED shows a dialog and UNKNOWN shows a
        // toast; other causes show nothing.
        adapter.removePostById(DUMMY_POST_ID);
        switch (event.getCause()) {
            case EXPIRED:
                new AlertDialog.Builder(getActivity())
                        .setMessage(event.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case UNKNOWN:
                Toast.makeText(getActivity(), event.getMessage(), Toast.LENGTH_LONG).show();
                break;
        }
    }

    public void onEventMainThread(CommentPostedEvent commentPostedEvent) {
        adapter.addComment(
                commentPostedEvent.getPostId(),
                commentPostedEvent.getComment());
    }

    /**
     * As an onEvent handler on the greenrobot bus, this runs on the posting thread. RESULT_OK asks
     * for a location while the earlier progress dialog is still up; RESULT_CANCELED only dismisses
     * that dialog, so the local feed does not load.
     */
    public void onEvent(LocationSettingsResolvedEvent event) {
        switch (event.getResultCode()) {
            case Activity.RESULT_OK:
                requestLocationAndShowLocalFeed();
                break;
            case Activity.RESULT_CANCELED:
                locationLoadingDialog.dismiss();
                break;
        }
    }

    public void onEvent(SpamReportRequestEvent event) {
        Activity activity = getActivity();
        // The confirmation dialog is built only while the activity is alive; confirming runs
        // handleSpamReport.
        if (activity != null && !activity.isFinishing()) {
            final String postId = event.getPostId();
            (new AlertDialog.Builder(activity))
                    .setMessage("Report this post as spam?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleSpamReport(postId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The post is removed locally right away, whatever the server answers; the response and any
     * error are only logged.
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
        // The placeholder cannot be commented on yet, so a toast is shown instead of opening
        // comments.
        if (DUMMY_POST_ID.equals(event.getPost().id)) {
            Toast.makeText(getActivity(),
                    "Posting your oneminute... Please wait for a while",
                    Toast.LENGTH_LONG).show();
        } else {
            startActivity(CommentsActivity.intentForDetail(getActivity(), event.getPost()));
        }
    }

    /**
     * Requests the first page of the active feed, empties the list and clears pagingKey, so tail
     * loading pauses until the response sets a new key. The progress bar is shown only when the
     * pull-to-refresh indicator is not already spinning, as on a refresh from onResume.
     */
    private void refresh() {
        if (showingMainFeed) {
            feedApiHelper.fetchLatestFeed();
        } else {
            fetchLocalFeed(null);
        }
        adapter.clear();
        adapter.notifyDataSetChanged();

        pagingKey = null;

        progressBar.setVisibility(listViewContainer.isRefreshing() ? View.GONE : View.VISIBLE);
    }

    /**
     * A link is stored only when it is non-empty and the fragment is still attached. A failed
     * request leaves nothing stored, so the next onCreateView tries again.
     */
    private void downloadShareUrlIfNecessary() {
        if (Preferences.contains(getActivity(), "referralLink")) {
            return;
        }

        apiCaller.getReferralLink(new Callback<Referral>() {
            @Override
            public void success(Referral referral, Response response) {
                Logger.debug("referral link obtained: " + referral.getLink());
                if (!TextUtils.isEmpty(referral.getLink()) && getActivity() != null) {
                    Preferences
                            .getSharedPreferencesEditor(getActivity())
                            .putString("referralLink", referral.getLink())
                            .commit();
                }
            }
            @Override
            public void failure(RetrofitError error) {
                Logger.error("fail to get referral link", error);
            }
        });
    }

    /**
     * Drops the runnable when the fragment is detached or the activity is finishing, so late
     * callbacks do not touch views.
     */
    private void runOnActivityUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Carries the result code of the location-settings resolution to the onEvent handler above,
     * which handles RESULT_OK and RESULT_CANCELED.
     */
    public static class LocationSettingsResolvedEvent {
        private final int resultCode;

        public LocationSettingsResolvedEvent(int resultCode) {
            this.resultCode = resultCode;
        }

        int getResultCode() {
            return resultCode;
        }
    }
}
