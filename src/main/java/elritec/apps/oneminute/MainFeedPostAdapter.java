/*
 * Feed list adapter that adds one extra row type: posts with an empty url are drawn as a
 * call-to-action card with a handle and a cycling background, while the others are drawn by
 * BasePostAdapter and then decorated with handle, follow state, divider and location controls.
 * Fresh post rows are set up in initView and recycled ones rebound in resetView; both store the
 * row position in the handle tap target's tag. One shared listener reads that tag and forwards
 * handle taps to the OnHandleClickListener, while flag and comment taps are posted as EventBus
 * events. updateSubscription changes the subscribed flag in place and redraws.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import de.greenrobot.event.EventBus;

import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.events.CommentButtonClickedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.util.PhotoHeightUtils;

public class MainFeedPostAdapter extends BasePostAdapter {

    /**
     * Card backgrounds chosen by row position modulo the six entries, e.g. position 7 gives index
     * 1, fp_city.
     */
    private static final int[] SEND_PUSH_CTA_BACKGROUND = {
            R.drawable.fp_books,
            R.drawable.fp_city,
            R.drawable.fp_food,
            R.drawable.fp_friends,
            R.drawable.fp_work,
            R.drawable.fp_sunrise,
    };

    /**
     * Android requires view types below getViewTypeCount(), so this value must stay under the base
     * count plus one and must not clash with a base type.
     */
    private static final int VIEW_TYPE_PUSH_INTRO = 2;

    public static interface OnHandleClickListener{
        public void onClick(int position);
    }
    private OnHandleClickListener onHandleClickListener;

    public void setOnHandleClickListener(OnHandleClickListener onHandleClickListener) {
        this.onHandleClickListener = onHandleClickListener;
    }

    @Override
    public int getViewTypeCount() {
        // One extra type for the call-to-action cards.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty url selects the card type whatever the base adapter would have chosen.
        return TextUtils.isEmpty(getItem(position).url) ? VIEW_TYPE_PUSH_INTRO :
                super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Card rows are returned as the base getView made them; only post rows are decorated
        // below.
        View itemView = super.getView(position, convertView, parent);
        if (getItemViewType(position) != VIEW_TYPE_PUSH_INTRO) {
            HomeFeedItem post = getItem(position);
            ((PostListItemView) itemView).setHasTallPhoto(post.hasTallPhoto);

            TextView handle = (TextView) itemView.findViewById(R.id.handle);
            handle.setText(post.handle);
            ImageView followOrPingIcon = (ImageView) itemView.findViewById(R.id.follow_or_ping_icon);
            View handleContainer = itemView.findViewById(R.id.handle_container);
            // With an empty handle both the handle area and its tap target are hidden, so no blank
            // name can be tapped.
            handleContainer.setVisibility(TextUtils.isEmpty(post.handle) ? View.GONE : View.VISIBLE);
            // Followed users get the follow background and a subscribed or mute icon; others get
            // the non-follow background and the add icon.
            if (post.followingUser) {
                // following, show the subscription state
                handleContainer.setBackgroundColor(parent.getResources().getColor(R.color.list_item_handle_background_follow));

                if (post.subscribed) {
                    followOrPingIcon.setImageResource(R.drawable.subscribed);
                } else {
                    followOrPingIcon.setImageResource(R.drawable.mute);
                }

            } else {
                // non-following, hint that let user to add friend
                handleContainer.setBackgroundColor(parent.getResources().getColor(R.color.list_item_handle_background_nonfollow));
                followOrPingIcon.setImageResource(R.drawable.namebutton_add);
            }
            itemView.findViewById(R.id.handle_tap_target).setVisibility(
                    TextUtils.isEmpty(post.handle) ? View.GONE : View.VISIBLE
            );
        }
        return itemView;
    }

    @Override
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        View itemView;
        // A new card is inflated and sized to the photo height for the parent's width; a recycled
        // card keeps its size and is only rebound.
        if (null == convertView) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.friend_push_intro_list_item, parent, false);
            PhotoHeightUtils.setViewHeightForPhoto(itemView, false);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params != null) {
                params.height = PhotoHeightUtils.getPhotoHeightPx(parent.getWidth(), false);
                params.width = parent.getWidth();
                itemView.setLayoutParams(params);
            }
        } else {
            itemView = convertView;
        }
        View handleTapTarget = itemView.findViewById(R.id.handle_tap_target);
        // The tag is set on every bind because a recycled card may now sit at another position,
        // and the shared listener reads the position from it.
        handleTapTarget.setOnClickListener(handleTapListener);
        handleTapTarget.setTag(position);

        HomeFeedItem post = getItem(position);

        TextView handle = (TextView) itemView.findViewById(R.id.handle);
        handle.setText(post.handle);

        ((ImageView) itemView.findViewById(R.id.follow_or_ping_icon)).setImageResource(R.drawable.name_request_post);

        TextView callToAction = (TextView) itemView.findViewById(R.id.intro_message);
        callToAction.setText(parent.getContext().getString(R.string.group_push_call_to_action_format, post.handle));

        View container = itemView.findViewById(R.id.post_item_container);
        // Cycling by position gives neighbouring cards different backgrounds.
        container.setBackgroundResource(SEND_PUSH_CTA_BACKGROUND[position % SEND_PUSH_CTA_BACKGROUND.length]);

        return itemView;
    }

    /**
     * Shared by all rows; it reads the Integer position tag set in getCustomView, initView or
     * resetView, and ignores taps while no handle listener is set.
     */
    private final View.OnClickListener handleTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != onHandleClickListener) {
                onHandleClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    @Override
    protected View createView(Context context) {
        return new PostListItemView(context);
    }

    @Override
    protected void initView(View convertView, int position) {
        // First setup of a post row: handle tap target, swiping from both edges in LayDown mode,
        // tall-photo divider, flag and comment buttons, and location controls.
        super.initView(convertView, position);
        View handleTapTarget = convertView.findViewById(R.id.handle_tap_target);
        handleTapTarget.setOnClickListener(handleTapListener);
        handleTapTarget.setTag(position);
        SwipeLayout swipeLayout = (SwipeLayout) convertView;
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.setDragEdges(SwipeLayout.DragEdge.Right, SwipeLayout.DragEdge.Left);
        View divider = convertView.findViewById(R.id.tall_photo_divider);
        initDividerView(divider);
        divider.setVisibility(getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);
        attachReportAsSpamButtonClickListener(convertView, position);
        attachCommentButtonClickListener(convertView, position);
        // Location controls are hidden when no location listener is set or the post has no
        // location.
        if (null == onLocationClickListener || TextUtils.isEmpty(getItem(position).location)) {
            convertView.findViewById(R.id.hop_icon).setVisibility(View.GONE);
            convertView.findViewById(R.id.nearby_tap_target).setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetView(View convertView, int position) {
        // Rebinds a recycled row to a new position; swipe and divider setup from initView are
        // kept, while position-dependent parts are refreshed.
        super.resetView(convertView, position);
        convertView.findViewById(R.id.handle_tap_target).setTag(position);
        convertView.findViewById(R.id.tall_photo_divider).setVisibility(
                getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);
        attachReportAsSpamButtonClickListener(convertView, position);
        attachCommentButtonClickListener(convertView, position);
        // Both location views are set visible or hidden each time, since a recycled row may still
        // show the previous post's state.
        boolean shouldHideLocationComponent = TextUtils.isEmpty(getItem(position).location);
        convertView.findViewById(R.id.hop_icon).setVisibility(
                shouldHideLocationComponent ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.nearby_tap_target).setVisibility(
                shouldHideLocationComponent ? View.GONE : View.VISIBLE);
    }

    private void attachReportAsSpamButtonClickListener(View view, int position) {
        // The id is captured at bind time, so the listener is replaced on each rebind to follow
        // the row's current post.
        final String postId = getItem(position).id;
        view.findViewById(R.id.flagButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The report is only posted to the default bus; whatever subscribes to
                // SpamReportRequestEvent acts on it.
                EventBus.getDefault().post(new SpamReportRequestEvent(postId));
            }
        });
    }

    private void attachCommentButtonClickListener(View view, int position) {
        // The item is captured at bind time and sent with the event, so the subscriber receives
        // the whole post, not its position.
        final HomeFeedItem postItem = getItem(position);
        view.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new CommentButtonClickedEvent(postItem));
            }
        });
    }

    /**
     * Every item with this userId in each list is changed. originalPosts may be null;
     * posts is read as if never null.
     */
    public void updateSubscription(long userId, boolean subscribed) {
        // Null entries are skipped in both lists.
        if (null != originalPosts) {
            for (int i = 0; i < originalPosts.size(); i++) {
                HomeFeedItem existItem = originalPosts.get(i);
                if (null != existItem && existItem.userId == userId) {
                    existItem.subscribed = subscribed;
                }
            }
        }
        for (int i = 0; i < posts.size(); i++) {
            HomeFeedItem existItem = posts.get(i);
            if (null != existItem && existItem.userId == userId) {
                existItem.subscribed = subscribed;
            }
        }
        // The redraw makes getView pick the subscribed or mute icon for every row of that user.
        notifyDataSetChanged();
    }
}
