/*
 * Feeds one post's comments to a list view. addComment and removeComment change the shared list
 * and then redraw. getView fills a single reusable row layout with the comment text and a short
 * relative time.
 */
package elritec.apps.oneminute.comments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.CommentItem;
import elritec.apps.oneminute.util.CalendarFormatUtils;

/**
 * Comment rows of one post: the text and how long ago it was written. Works on the list it is
 * given, so added comments also land in the post's own list.
 */
public class CommentAdapter extends BaseAdapter {

    /**
     * The list is not copied, so the caller keeps ownership, and a change made elsewhere shows
     * only after notifyDataSetChanged.
     */
    private final List<CommentItem> comments;

    public CommentAdapter(List<CommentItem> comments) {
        this.comments = comments;
    }

    public void addComment(CommentItem comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    public void removeComment(CommentItem comment) {
        // remove(Object) relies on equals, which CommentItem does not override, so only that same
        // instance is removed. An absent comment changes nothing but still triggers a redraw.
        comments.remove(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public CommentItem getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a comment is added or removed before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_item, parent, false);
        }
        // Both text views are set on every call, so a recycled row never keeps the previous
        // comment's values.
        CommentItem comment = getItem(position);
        ((TextView) convertView.findViewById(R.id.comment_text)).setText(comment.text);
        ((TextView) convertView.findViewById(R.id.comment_time)).setText(
                CalendarFormatUtils.getCommentDateShortText(comment.createdAtMillis));
        return convertView;
    }
}
