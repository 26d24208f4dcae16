package elritec.apps.oneminute;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import elritec.apps.oneminute.api.CommentItem;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.util.Preferences;

/**
 * Post rows shared by the feeds: the photo, the like state and count, the comment count and the
 * place, with taps reported to the listeners by row position. Subclasses create the row view and
 * may add view types from getViewTypeCount() on, drawn by getCustomView.
 */
public abstract class BasePostAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_PHOTO = 0;
    private static final int VIEW_TYPE_TALL_PHOTO = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * The rows shown. Never null; a filter may replace it with a new list.
     */
    protected List<HomeFeedItem> posts = new ArrayList<HomeFeedItem>();
    /**
     * The unfiltered rows once a filter has run, else null.
     */
    protected List<HomeFeedItem> originalPosts;
    protected OnLocationClickListener onLocationClickListener;
    private OnCommentAreaClickListener onCommentAreaClickListener;
    private OnLikeIconClickListener onLikeIconClickListener;
    private int dividerHeight;

    public static interface OnCommentAreaClickListener {
        public void onClick(int position);
    }

    public static interface OnLikeIconClickListener {
        public void onClick(int position);
    }

    public static interface OnLocationClickListener {
        public void onClick(int position);
    }

    public void setOnCommentAreaClickListener(OnCommentAreaClickListener listener) {
        onCommentAreaClickListener = listener;
    }

    public void setOnLikeIconClickListener(OnLikeIconClickListener listener) {
        onLikeIconClickListener = listener;
    }

    public void setOnLocationClickListener(OnLocationClickListener listener) {
        onLocationClickListener = listener;
    }

    /**
     * The list view's divider height, given to the tall photo divider by initDividerView.
     */
    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    // The tap listeners are shared by all rows and read the row position from the view's tag,
    // which every bind sets.
    private final View.OnClickListener likeTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onLikeIconClickListener != null) {
                onLikeIconClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    private final View.OnClickListener commentAreaTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onCommentAreaClickListener != null) {
                onCommentAreaClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    private final View.OnClickListener locationTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onLocationClickListener != null) {
                onLocationClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public HomeFeedItem getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).hasTallPhoto ? VIEW_TYPE_TALL_PHOTO : VIEW_TYPE_PHOTO;
    }

    /**
     * Post rows come from createView and are bound by initView when new or resetView when
     * recycled. Types beyond the base ones go to getCustomView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) >= VIEW_TYPE_COUNT) {
            return getCustomView(position, convertView, parent);
        }
        View view = convertView;
        if (view == null) {
            view = createView(parent.getContext());
            initView(view, position);
        } else {
            resetView(view, position);
        }
        return view;
    }

    /**
     * Draws the rows of the view types a subclass adds.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("no custom view type in " + getClass().getName());
    }

    protected abstract View createView(Context context);

    /**
     * Binds a new row and attaches its tap listeners.
     */
    protected void initView(View view, int position) {
        view.findViewById(R.id.like_container).setOnClickListener(likeTapListener);
        view.findViewById(R.id.comment_container).setOnClickListener(commentAreaTapListener);
        view.findViewById(R.id.nearby_tap_target).setOnClickListener(locationTapListener);
        bindPost(view, position);
    }

    /**
     * Binds a recycled row to the post now at this position.
     */
    protected void resetView(View view, int position) {
        bindPost(view, position);
    }

    /**
     * Makes the tall photo divider as high as the list view's dividers.
     */
    protected void initDividerView(View divider) {
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        params.height = dividerHeight;
        divider.setLayoutParams(params);
    }

    private void bindPost(View view, int position) {
        HomeFeedItem post = getItem(position);
        Context context = view.getContext();

        ImageView photo = (ImageView) view.findViewById(R.id.photo_image);
        if (TextUtils.isEmpty(post.url)) {
            Picasso.with(context).cancelRequest(photo);
            photo.setImageDrawable(null);
        } else {
            Picasso.with(context).load(post.url).fit().centerCrop().into(photo);
        }

        ((ImageView) view.findViewById(R.id.like_icon)).setImageResource(post.getMyLikes() > 0
                ? R.drawable.fulllikebutton_tapped
                : R.drawable.fulllikebutton_untapped);
        // As on the post details page, the like total shows only on the user's own posts.
        TextView likeCount = (TextView) view.findViewById(R.id.like_count);
        if (post.userId == Long.parseLong(Preferences.getString(context, "userId", "-1"))) {
            likeCount.setText(Integer.toString(post.totalLikes));
            likeCount.setVisibility(View.VISIBLE);
        } else {
            likeCount.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.comment_count)).setText(
                Integer.toString(post.comments == null ? 0 : post.comments.size()));
        ((TextView) view.findViewById(R.id.place_text)).setText(post.location);

        view.findViewById(R.id.like_container).setTag(position);
        view.findViewById(R.id.comment_container).setTag(position);
        view.findViewById(R.id.nearby_tap_target).setTag(position);
    }

    public List<HomeFeedItem> getPosts() {
        return posts;
    }

    public void clear() {
        posts.clear();
        if (originalPosts != null) {
            originalPosts.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a page. A null page adds nothing.
     */
    public void addPosts(List<HomeFeedItem> newPosts) {
        if (newPosts == null) {
            return;
        }
        posts.addAll(newPosts);
        if (originalPosts != null) {
            originalPosts.addAll(newPosts);
        }
        notifyDataSetChanged();
    }

    public void insertPostToTop(HomeFeedItem post) {
        posts.add(0, post);
        if (originalPosts != null) {
            originalPosts.add(0, post);
        }
        notifyDataSetChanged();
    }

    public void removePostById(String postId) {
        removeById(posts, postId);
        if (originalPosts != null) {
            removeById(originalPosts, postId);
        }
        notifyDataSetChanged();
    }

    private static void removeById(List<HomeFeedItem> list, String postId) {
        for (int i = list.size() - 1; i >= 0; i--) {
            HomeFeedItem item = list.get(i);
            if (item != null && postId.equals(item.id)) {
                list.remove(i);
            }
        }
    }

    /**
     * Appends the comment to the post with this id. Both lists may hold the same post object, so
     * each object gets the comment once.
     */
    public void addComment(String postId, CommentItem comment) {
        Set<HomeFeedItem> updated =
                Collections.newSetFromMap(new IdentityHashMap<HomeFeedItem, Boolean>());
        addCommentTo(posts, postId, comment, updated);
        if (originalPosts != null) {
            addCommentTo(originalPosts, postId, comment, updated);
        }
        notifyDataSetChanged();
    }

    private static void addCommentTo(List<HomeFeedItem> list, String postId, CommentItem comment,
                                     Set<HomeFeedItem> updated) {
        for (HomeFeedItem item : list) {
            if (item != null && postId.equals(item.id) && updated.add(item)) {
                if (item.comments == null) {
                    item.comments = new ArrayList<CommentItem>();
                }
                item.comments.add(comment);
            }
        }
    }
}
