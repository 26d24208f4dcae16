/*
 * Supplies a fixed list of recommended posts to a ListView and keeps, in memory only, the set of
 * authors the user has toggled to followed. Each row is a RecommendedPostView whose follow icon is
 * drawn from that set. A toggle therefore shows on the next rebind of any row by the same author.
 */
package elritec.apps.oneminute.recommendation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import elritec.apps.oneminute.api.RecommendationResponse;

public class RecommendationPostAdapter extends BaseAdapter {
    private List<RecommendationResponse.RecommendedPost> posts;
    /**
     * Keyed by userId, not by position, so several posts by one author toggle together.
     */
    private Set<Long> followingIds;

    public RecommendationPostAdapter(List<RecommendationResponse.RecommendedPost> posts) {
        this.posts = posts;
        followingIds = new HashSet<Long>();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public RecommendationResponse.RecommendedPost getItem(int position) {
        return posts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is made only when none can be reused. A reused convertView is cast to
        // RecommendedPostView, because this adapter only ever creates that type.
        if (convertView == null) {
            convertView = new RecommendedPostView(parent.getContext());
        }
        RecommendationResponse.RecommendedPost post = getItem(position);
        ((RecommendedPostView)convertView).setPost(post, followingIds.contains(post.userId));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id.
        return position;
    }

    // @return the new follow state
    public boolean toggleFollowStateOfItemAt(int position) {
        // Toggles membership of the author in followingIds. For example, if the id is absent, it
        // is added and true is returned; on a second call it is removed and false is returned.
        long userId = getItem(position).userId;
        boolean isFollowing;
        if (followingIds.contains(userId)) {
            followingIds.remove(userId);
            isFollowing = false;
        } else {
            followingIds.add(userId);
            isFollowing = true;
        }
        return isFollowing;
    }
}
