/*
 * Turns home feed items into list rows and lets the list be narrowed by handle prefix. Items with
 * an empty url get a separate push intro row built in getCustomView; other rows use the base post
 * layout, with handle, follow icon, tall-photo divider, swipe edges and button listeners added.
 * Two inherited lists are kept: posts, which is what is shown, and originalPosts, the unfiltered
 * list created the first time filtering runs. updateSubscription and addOrUpdatePostByHandle edit
 * both lists and then call notifyDataSetChanged. Flag and comment taps are posted on the default
 * EventBus, and handle taps go to an OnHandleClickListener with the row position read from the
 * view tag.
 */
package elritec.apps.oneminute.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import elritec.apps.oneminute.BasePostAdapter;
import elritec.apps.oneminute.PostListItemView;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.events.CommentButtonClickedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.util.PhotoHeightUtils;

public class HomeFeedPostAdapter extends BasePostAdapter implements Filterable {
    /**
     * Android needs each view type to lie between zero and getViewTypeCount() minus one, so this
     * value stays valid only while the base count plus one is greater than 2.
     */
    private static final int VIEW_TYPE_PUSH_INTRO = 2;
    private static final int[] SEND_PUSH_CTA_BACKGROUND = new int[] {
        R.drawable.fp_books, R.drawable.fp_city, R.drawable.fp_food, R.drawable.fp_friends,
        R.drawable.fp_work, R.drawable.fp_sunrise };

    /**
     * Written in performFiltering, which Filter runs on a worker thread, and read on the UI thread
     * by addOrUpdatePostByHandle.
     */
    private String lastFilterValue;
    private OnHandleClickListener onHandleClickListener;

    /**
     * Only the first item with a matching userId in each list is changed; later items by the same
     * user keep their old flag. Both lists are scanned because a filtered posts list is a separate
     * list object from originalPosts.
     */
    public void updateSubscription(long userId, boolean subscribed) {
        if (originalPosts != null) {
            for (int i = 0; i < originalPosts.size(); i++) {
                final HomeFeedItem existItem = originalPosts.get(i);
                if (existItem != null && existItem.userId == userId) {
                    existItem.subscribed = subscribed;
                    break;
                }
            }
        }

        // posts is assumed to be non-null here, unlike originalPosts, which stays null until the
        // first filter pass.
        for (int i=0; i<posts.size(); ++i) {
            final HomeFeedItem existItem = posts.get(i);
            if (existItem != null && existItem.userId == userId) {
                existItem.subscribed = subscribed;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public static interface OnHandleClickListener {
        public void onClick(int position);
    }

    public void setOnHandleClickListener(OnHandleClickListener listener) {
        onHandleClickListener = listener;
    }

    /**
     * A single listener is shared by every row, and it reads the position from the tag. The tag
     * must be an Integer, set in getCustomView, initView or resetView, or the cast fails.
     */
    private final View.OnClickListener handleTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onHandleClickListener != null) {
                onHandleClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    @Override
    public int getViewTypeCount() {
        // The one extra type is for push intro rows.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty url is the only thing that marks a push intro row.
        if (TextUtils.isEmpty(getItem(position).url)) {
            return VIEW_TYPE_PUSH_INTRO;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final View itemView = super.getView(position, view, parent);
        // Push intro rows are returned as given; only regular post rows get the decoration below.
        if (getItemViewType(position) != VIEW_TYPE_PUSH_INTRO) {
            final HomeFeedItem post = getItem(position);

            ((PostListItemView) itemView).setHasTallPhoto(post.hasTallPhoto);

            final TextView handle = (TextView) itemView.findViewById(R.id.handle);
            handle.setText(post.handle);

            final ImageView followOrPingIcon =
                    (ImageView) itemView.findViewById(R.id.follow_or_ping_icon);
            final View handleContainer = itemView.findViewById(R.id.handle_container);
            // Rows without a handle hide the handle container.
            handleContainer.setVisibility(TextUtils.isEmpty(post.handle) ? View.GONE : View.VISIBLE);
            // Following and subscribed shows the subscribed icon, following but not subscribed
            // shows mute, and not following shows the add button.
            if (post.followingUser) {
                handleContainer.setBackgroundColor(
                        parent.getResources().getColor(R.color.list_item_handle_background_follow));
                if(post.subscribed) {
                    followOrPingIcon.setImageResource(R.drawable.subscribed);
                } else {
                    followOrPingIcon.setImageResource(R.drawable.mute);
                }
            } else {
                handleContainer.setBackgroundColor(
                        parent.getResources().getColor(
                                R.color.list_item_handle_background_nonfollow));
                followOrPingIcon.setImageResource(R.drawable.namebutton_add);
            }

            // The tap target is hidden along with the handle, so rows with no handle cannot start
            // handle clicks.
            itemView.findViewById(R.id.handle_tap_target).setVisibility(TextUtils.isEmpty(post.handle) ? View.GONE : View.VISIBLE);
        }

        return itemView;
    }

    @Override
    public View getCustomView(int position, View itemView, ViewGroup parent) {
        // return a custom view
        if (itemView == null) {
            // Sizing happens only when a new view is inflated; recycled views keep the size they
            // already have.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_push_intro_list_item, parent, false);

            PhotoHeightUtils.setViewHeightForPhoto(itemView, false);

            final android.view.ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams != null) {
                // Height comes from the parent's current width, and width matches the parent, so
                // the intro card takes the same space as a photo.
                layoutParams.height =
                        PhotoHeightUtils.getPhotoHeightPx(parent.getWidth(), false);
                layoutParams.width = parent.getWidth();
                itemView.setLayoutParams(layoutParams);
            }
        }

        // The tag is reset on every bind because a recycled view may now stand for another
        // position.
        final View handleTapTarget = itemView.findViewById(R.id.handle_tap_target);
        handleTapTarget.setOnClickListener(handleTapListener);
        handleTapTarget.setTag(position);

        final HomeFeedItem post = getItem(position);

        final TextView handle = (TextView) itemView.findViewById(R.id.handle);
        handle.setText(post.handle);

        // Make certain the ping icon displays.
        final ImageView followOrPingIcon = (ImageView)
                itemView.findViewById(R.id.follow_or_ping_icon);
        followOrPingIcon.setImageResource(R.drawable.name_request_post);

        final TextView callToAction = (TextView) itemView.findViewById(R.id.intro_message);
        // The item's handle is inserted into the formatted call-to-action text.
        callToAction.setText(parent.getContext().getString(R.string.group_push_call_to_action_format,
                post.handle));

        final View postItemContainer = itemView.findViewById(R.id.post_item_container);
        // The backgrounds cycle by position; for example, position 7 gives 7 % 6 = 1, which is
        // fp_city.
        postItemContainer.setBackgroundResource(
                SEND_PUSH_CTA_BACKGROUND[position % SEND_PUSH_CTA_BACKGROUND.length]);
        return itemView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    protected View createView(Context context) {
        // initView casts this view to SwipeLayout, so the created view has to be one.
        return new PostListItemView(context);
    }

    @Override
    protected void initView(View view, int position) {
        super.initView(view, position);

        // initView sets up a newly created row; resetView repeats the steps that depend on
        // position when a row is recycled.
        final View handleTapTarget = view.findViewById(R.id.handle_tap_target);
        handleTapTarget.setOnClickListener(handleTapListener);
        handleTapTarget.setTag(position);

        final SwipeLayout swipeLayout = (SwipeLayout)view;
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.setDragEdges(SwipeLayout.DragEdge.Right, SwipeLayout.DragEdge.Left);

        final View divider = view.findViewById(R.id.tall_photo_divider);
        initDividerView(divider);
        divider.setVisibility(getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);

        // Attach click listeners to the buttons.
        attachReportAsSpamButtonClickListener(view, position);
        attachCommentButtonClickListener(view, position);

        // This only hides the views, since a new view starts with them visible; resetView sets
        // visibility both ways because a recycled row may have been hidden earlier.
        if (onLocationClickListener == null || TextUtils.isEmpty(getItem(position).location)) {
            // Hide the location icon and its tap target when there is no location listener
            // or the post has no location.
            view.findViewById(R.id.hop_icon).setVisibility(View.GONE);
            view.findViewById(R.id.nearby_tap_target).setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetView(View view, int position) {
        super.resetView(view, position);

        // Only the tag changes here; the shared handle listener was already attached in initView.
        view.findViewById(R.id.handle_tap_target).setTag(position);

        view.findViewById(R.id.tall_photo_divider).setVisibility(
                getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);

        // Attach click listeners to the buttons.
        attachReportAsSpamButtonClickListener(view, position);
        attachCommentButtonClickListener(view, position);

        final boolean emptyLocation = onLocationClickListener == null || TextUtils.isEmpty(getItem(position).location);
        view.findViewById(R.id.hop_icon).setVisibility(emptyLocation ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.nearby_tap_target).setVisibility(
                emptyLocation ? View.GONE : View.VISIBLE);
    }

    private void attachReportAsSpamButtonClickListener(View view, int position) {

        // The post id is captured when the listener is attached, so resetView must attach it
        // again, or a recycled row would report the post it showed before.
        final String postId = getItem(position).id;
        final View.OnClickListener reportAsSpamButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SpamReportRequestEvent spamReportRequestEvent =
                        new SpamReportRequestEvent(postId);
                EventBus.getDefault().post(spamReportRequestEvent);
            }
        };
        view.findViewById(R.id.flagButton).setOnClickListener(reportAsSpamButtonClickListener);

    }

    private void attachCommentButtonClickListener(View view, int position) {

        // The item object is captured in the same way, so each rebind replaces the listener.
        final HomeFeedItem postItem = getItem(position);
        final View.OnClickListener commentButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new CommentButtonClickedEvent(postItem));
            }
        };
        view.findViewById(R.id.commentButton).setOnClickListener(commentButtonClickListener);
    }

    /**
     * Matching is by exact handle. A post whose handle is null never matches, because equals(null)
     * is false, so it is always added at the top.
     */
    public void addOrUpdatePostByHandle(HomeFeedItem post) {
        boolean foundInOriginalPosts = false;
        boolean foundInPosts = false;
        if (originalPosts != null) {
            for (int i = 0; i < originalPosts.size(); i++) {
                final HomeFeedItem existItem = originalPosts.get(i);
                if (existItem != null && existItem.handle != null && existItem.handle.equals(post.handle)) {
                    originalPosts.set(i, post);
                    foundInOriginalPosts = true;
                    break;
                }
            }
        }

        for (int i=0; i<posts.size(); ++i) {
            final HomeFeedItem existItem = posts.get(i);
            if (existItem != null && existItem.handle != null && existItem.handle.equals(post.handle)) {
                posts.set(i, post);
                foundInPosts = true;
                break;
            }
        }

        // A post missing from the unfiltered list is added at the front. When originalPosts is
        // still null, no filter has run and posts is the only list.
        if (!foundInOriginalPosts && originalPosts != null) {
            originalPosts.add(0, post);
        }

        if (!foundInPosts) {
            // With a filter active, the filter is run again over originalPosts instead of adding
            // directly. The new post then appears only if its handle matches. The run is
            // asynchronous, so publishResults sends a second notify later.
            if (lastFilterValue != null) {
                getFilter().filter(lastFilterValue);
            } else {
                posts.add(0, post);
            }
        }

        notifyDataSetChanged();
    }

    private class HandleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The first filter pass keeps the full list, so later narrower or cleared filters can
            // restore items that posts no longer holds.
            if (originalPosts == null) {
                originalPosts = new ArrayList<HomeFeedItem>(posts);
            }

            // A copy is used so that posts never becomes the same object as originalPosts.
            // Otherwise posts.add in addOrUpdatePostByHandle would also add to originalPosts, and
            // the post would appear twice.
            final List<HomeFeedItem> unfilteredFeedItems = new ArrayList<HomeFeedItem>(originalPosts);

            FilterResults results = new FilterResults();

            // An empty or null constraint clears the remembered filter and shows every item.
            if (TextUtils.isEmpty(constraint)) {
                lastFilterValue = null;
                results.count = unfilteredFeedItems.size();
                results.values = unfilteredFeedItems;
            } else {
                // Kept so addOrUpdatePostByHandle can re-run the same filter; null means no filter
                // is active.
                lastFilterValue = constraint.toString();
                final String constraintText =
                        constraint.toString().toLowerCase(Locale.US);
                final List<HomeFeedItem> filteredFeedItems = new ArrayList<HomeFeedItem>();
                for (HomeFeedItem item : unfilteredFeedItems) {
                    if (!TextUtils.isEmpty(item.handle) && item.handle.startsWith(constraintText)) {
                        filteredFeedItems.add(item);
                    }
                }

                results.count = filteredFeedItems.size();
                results.values = filteredFeedItems;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is replaced by the result list on the UI thread; every row is then
            // rebuilt.
            posts = (List<HomeFeedItem>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * There is one filter instance for the adapter, which getFilter returns each time.
     */
    private HandleFilter filter = new HandleFilter();
}
