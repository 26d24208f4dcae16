/*
 * Shows one post on a full-screen page and handles its actions: like, comment, share, follow or
 * ping the author, mute, delete and spam report. onCreateView reads the post from the fragment
 * arguments, loads its photo with Picasso, fills the texts and wires every listener; the listeners
 * change that same post object in place. The photo transformation keeps the decoded bitmap so that
 * sharing can attach it. The mute state is fetched once at creation and replaced by each toggle
 * result, and the popup menu reads it when it opens. Deleting or reporting posts a
 * PostDeletedEvent on the EventBus and finishes the hosting activity.
 */
package elritec.apps.oneminute.fullphoto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.MuteState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.PostDeletedEvent;
import elritec.apps.oneminute.friends.AddUserDialogs;
import elritec.apps.oneminute.friends.FollowHelper;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.nearby_feed.NearbyFeedActivity;
import elritec.apps.oneminute.ping.FriendPingHelper;
import elritec.apps.oneminute.util.CalendarFormatUtils;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;
import elritec.apps.oneminute.util.ShareUtils;

public class PostDetailsFragment extends Fragment {
    private static final String BUNDLE_KEY_POST = "post";
    /**
     * FullScreenPhotosActivity puts this extra on the activity's own intent, not on the fragment
     * arguments.
     */
    public static final String EXTRA_KEY_CALLED_FROM_HOME = "calledFromHome";

    private boolean calledFromHome;

    private OneMinApis apiCaller;
    private FriendPingHelper friendPingHelper;
    private FollowHelper followHelper;
    /**
     * The last bitmap Picasso decoded for this page; it stays null until the photo load reaches
     * the transformation, and sharing then goes without the image.
     */
    private Bitmap bitmapCache;
    /**
     * Copied from the post in onCreateView and used by the mute, delete and spam requests.
     */
    private String postId;
    /**
     * False until the getMute reply arrives; after that it is set by that reply and by each toggle
     * reply.
     */
    private boolean isMuted;
    private View topMenuContainer;
    private View bottomMenuContainer;

    private ImageView pingOrFollowIcon;
    private TextView handleText;
    private View handleContainer;

    /**
     * The post is stored as a Parcelable argument so the fragment can be rebuilt with it when the
     * pager or the system recreates it.
     */
    public static PostDetailsFragment newInstance(HomeFeedItem post) {
        PostDetailsFragment fragment = new PostDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_POST, post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.post_details_fragment, container, false);
        final HomeFeedItem p = getArguments().getParcelable(BUNDLE_KEY_POST);
        postId = p.id;

        apiCaller = OneMinApisUtil.getApisHandler(getActivity());

        followHelper = new FollowHelper(getActivity());
        friendPingHelper = new FriendPingHelper(getActivity());

        ImageView photoView = (ImageView) rootView.findViewById(R.id.photo_image);
        TextView placeText = (TextView) rootView.findViewById(R.id.place_text);
        final TextView likeCountText = (TextView) rootView.findViewById(R.id.like_count);
        final TextView commentCountText = (TextView) rootView.findViewById(R.id.comment_count);
        final ImageView likeIcon = (ImageView) rootView.findViewById(R.id.like_icon);
        View closeButton = rootView.findViewById(R.id.close_button);
        handleContainer = rootView.findViewById(R.id.handle_container);
        handleText = (TextView) rootView.findViewById(R.id.handle);
        pingOrFollowIcon = (ImageView) rootView.findViewById(R.id.follow_or_ping_icon);

        topMenuContainer = rootView.findViewById(R.id.top_views_container);
        bottomMenuContainer = rootView.findViewById(R.id.bottom_views_container);

        // A full-size URL wins, and fit().centerCrop() fills the view with it. Otherwise the
        // regular URL is resized to the screen width with height 0, which Picasso takes as keeping
        // the aspect ratio; on a screen 1080 pixels wide the image is 1080 wide. If both URLs are
        // empty, no image is loaded.
        final boolean hasFullphoto = !TextUtils.isEmpty(p.fullPhotoUrl);
        if (hasFullphoto) {
            Picasso.with(getActivity())
                    .load(p.fullPhotoUrl)
                    .transform(new CacheBitmapTransformation())
                    .fit()
                    .centerCrop()
                    .into(photoView);
        } else if (!TextUtils.isEmpty(p.url)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Picasso.with(getActivity())
                    .load(p.url)
                    .transform(new CacheBitmapTransformation())
                    .resize(metrics.widthPixels, 0)
                    .into(photoView);
        }

        // The like icon is filled when the viewer's own like count is above zero.
        likeIcon.setImageResource(p.getMyLikes() > 0
                ? R.drawable.fulllikebutton_tapped
                : R.drawable.fulllikebutton_untapped);
        placeText.setText(p.location + " · "
                + CalendarFormatUtils.getCommentDateShortText(p.createdAtMillis));
        // The total like count is shown only on the viewer's own post: the author ID is compared
        // with the stored "userId" preference, which reads as -1 when it is absent.
        if (p.userId == Long.parseLong(Preferences.getString(getActivity(),
                "userId", "-1"))) {
            likeCountText.setText(Integer.toString(p.totalLikes));
        } else {
            likeCountText.setVisibility(View.GONE);
        }
        // A null comment list counts as zero comments.
        commentCountText.setText(Integer.toString(
                p.comments == null ? 0 : p.comments.size()));
        photoView.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.place_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(NearbyFeedActivity.createIntent(
                                getActivity(), p.id, p.location));
                    }
                });

        if (handleContainer != null) {
            if (TextUtils.isEmpty(p.handle)) {
                handleContainer.setVisibility(View.GONE);
            } else {
                handleContainer.setVisibility(View.VISIBLE);
                handleText.setText(p.handle);
            }
        }

        // Applies the follow or non-follow style before any click on the handle.
        updateHandleTextStyle(p.followingUser);
        // The same owner check as for the like count: delete is offered only on the viewer's own
        // posts, and spam report only on other people's.
        setupMenu(rootView.findViewById(R.id.menu_button),
                p.userId == Long.parseLong(Preferences.getString(
                        getActivity(), "userId", "-1")));

        // The reply only sets isMuted. A menu opened before the reply arrives shows the mute
        // label.
        apiCaller.getMute(p.id, new Callback<MuteState>() {
            @Override
            public void success(MuteState muteState, Response response) {
                isMuted = muteState.getMuted();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error("Failed to fetch mute config", error);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen and starts HomeActivity with CLEAR_TOP and SINGLE_TOP,
                // which brings an existing HomeActivity in the task to the front and removes the
                // screens above it, instead of stacking a new one.
                getActivity().finish();
                Intent i = new Intent(getActivity(), HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        rootView.findViewById(R.id.share_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleShareButtonClick();
                    }
                });

        rootView.findViewById(R.id.comment_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The "dummy_post" ID opens no comments screen; a toast asks the user to
                        // wait instead.
                        if ("dummy_post".equals(p.id)) {
                            Toast.makeText(getActivity(),
                                    "Posting your oneminute... Please wait for a while",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        startActivity(CommentsActivity.intentForDetail(getActivity(), p));
                    }
                });

        rootView.findViewById(R.id.like_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon is filled on every tap, before the checks below run.
                        likeIcon.setImageResource(R.drawable.fulllikebutton_tapped);

                        if ("dummy_post".equals(p.id)) {
                            // No like is sent for the dummy post.
                            return;
                        }

                        // addLike changes the post in place and returns whether a like was added.
                        // Only then is the count redrawn and the request sent, carrying the
                        // viewer's like total.
                        if (p.addLike()) {
                            likeCountText.setText(Integer.toString(p.totalLikes));
                            // Send the like to the server.
                            apiCaller.likePost(Long.parseLong(p.id), p.getMyLikes(), new Callback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    Amplitude.logEvent("Post liked");
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A failed request undoes the local like and redraws the count
                                    // and the icon from the post, so the screen shows the state
                                    // from before the tap.
                                    p.removeLike();
                                    likeCountText.setText(Integer.toString(p.totalLikes));
                                    likeIcon.setImageResource(p.getMyLikes() > 0
                                            ? R.drawable.fulllikebutton_tapped
                                            : R.drawable.fulllikebutton_untapped);
                                }
                            });
                        }
                    }
                });

        handleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty handle the click does nothing. The viewer's own handle, compared
                // with the stored "userHandle" preference, only shows a toast. Otherwise an author
                // who is not followed gets the add-user dialog, and a followed one gets a ping
                // through FriendPingHelper.
                if (!TextUtils.isEmpty(p.handle)) {
                    String myHandle = Preferences.getString(getActivity(), "userHandle", "");
                    if (myHandle.equals(p.handle)) {
                        Toast.makeText(getActivity(), R.string.it_is_you, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!p.followingUser) {
                        AddUserDialogs.showAddUserDialog(getActivity(), p.userId, p.handle, followHelper,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The answer can come after the fragment is detached.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(getActivity(),
                                                getString(R.string.follow_done_message, p.handle),
                                                Toast.LENGTH_LONG).show();
                                        // The post is marked as followed locally, so the next tap
                                        // sends a ping instead of opening the dialog.
                                        p.followingUser = true;
                                        updateHandleTextStyle(p.followingUser);
                                    }
                                });
                    } else {
                        friendPingHelper.sendPostPush(p.handle);
                    }
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNonPhotoViewsVisibility();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read from the hosting activity's intent once the activity exists; false when the extra
        // is absent.
        calledFromHome = getActivity().getIntent().getBooleanExtra(EXTRA_KEY_CALLED_FROM_HOME, false);
    }

    /**
     * Followed authors get the follow background and the ping icon; others get the non-follow
     * background and the add icon.
     */
    private void updateHandleTextStyle(boolean isFollowedUser) {
        if (isFollowedUser) {
            handleContainer.setBackgroundColor(
                    getResources().getColor(R.color.list_item_handle_background_follow));
            pingOrFollowIcon.setImageResource(R.drawable.name_request_post);
        } else {
            handleContainer.setBackgroundColor(
                    getResources().getColor(R.color.list_item_handle_background_nonfollow));
            pingOrFollowIcon.setImageResource(R.drawable.namebutton_add);
        }
    }

    /**
     * The next state comes from the top container alone and is applied to both containers, so they
     * stay in step: VISIBLE goes to GONE, and GONE or INVISIBLE goes to VISIBLE.
     */
    private void toggleNonPhotoViewsVisibility() {
        int currentState = topMenuContainer.getVisibility();
        int nextVisibility = (currentState == View.VISIBLE)
                ? View.GONE : View.VISIBLE;

        topMenuContainer.setVisibility(nextVisibility);
        bottomMenuContainer.setVisibility(nextVisibility);
    }

    /**
     * The popup is built on each click, so its mute title reflects isMuted at that moment;
     * isOwnPost is fixed when the listener is set up.
     */
    private void setupMenu(View menuButton, final boolean isOwnPost) {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenuInflater().inflate(R.menu.details_view, popup.getMenu());

                popup.getMenu().findItem(R.id.action_delete).setVisible(isOwnPost);
                popup.getMenu().findItem(R.id.action_report_spam).setVisible(!isOwnPost);
                popup.getMenu().findItem(R.id.action_mute).setTitle(
                        isMuted ? R.string.action_unmute : R.string.action_mute);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_mute:
                                handleMuteButtonClick();
                                break;
                            case R.id.action_delete:
                                handleDeleteButtonClick();
                                break;
                            case R.id.action_report_spam:
                                handleReportSpamClick();
                                break;
                        }
                        // Returning true marks every item click as handled, including items that
                        // are not in the switch.
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * Uses the cached bitmap when the photo has loaded; otherwise it shares without an image.
     */
    private void handleShareButtonClick() {
        if (bitmapCache != null) {
            ShareUtils.saveBitmapAndShare(getActivity(), bitmapCache);
        } else {
            ShareUtils.share(getActivity());
        }
        Amplitude.logEvent("Click share button from details");
    }

    private void handleMuteButtonClick() {
        apiCaller.toggleMute(postId, new Callback<MuteState>() {
            @Override
            public void success(MuteState newState, Response response) {
                // The reply can arrive after the user has left, so no toast is shown on a
                // finishing activity or once the fragment is detached.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The new state is taken from the server reply rather than flipped locally, so the
                // menu label follows the server.
                isMuted = newState.getMuted();
                int messageResId = isMuted ? R.string.mute_successful : R.string.unmute_successful;
                Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Logger.error("failed to mute post", error);
                Toast.makeText(getActivity(),
                        R.string.mute_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleDeleteButtonClick() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_confirm_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog cannot be cancelled, so it stays until one of the
                        // request callbacks dismisses it.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        apiCaller.deletePost(postId, new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {
                                progressDialog.dismiss();
                                // Posted before the activity finishes, so EventBus subscribers can
                                // drop the deleted post.
                                EventBus.getDefault().post(new PostDeletedEvent(postId));
                                // Once the fragment is detached there is no activity to finish.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressDialog.dismiss();
                                Logger.error("failed to delete post", error);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(),
                                            R.string.delete_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void handleReportSpamClick() {
        new AlertDialog.Builder(getActivity())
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

    /**
     * The report is sent without waiting for it: the event is posted and the activity finished at
     * once, and the reply is only logged.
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
        EventBus.getDefault().post(new PostDeletedEvent(postId));
        getActivity().finish();
    }

    /**
     * Picasso calls transform with the decoded bitmap; the bitmap is returned unchanged and only
     * kept in bitmapCache for sharing. key() returns a fixed name, which Picasso adds to its cache
     * key for this transformation.
     */
    private class CacheBitmapTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            bitmapCache = source;
            Log.d(PostDetailsFragment.class.getSimpleName(), "cache image");
            return source;
        }

        @Override
        public String key() {
            return CacheBitmapTransformation.class.getSimpleName();
        }
    }
}
