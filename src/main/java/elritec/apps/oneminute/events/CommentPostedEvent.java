/*
 * Pairs a newly posted comment with the id of its post, so listeners can attach the comment to the
 * right post.
 */
package elritec.apps.oneminute.events;

import elritec.apps.oneminute.api.CommentItem;

public class CommentPostedEvent {

    private final CommentItem commentItem;
    private final String postId;

    public CommentPostedEvent(String postId, CommentItem commentItem) {
        this.postId = postId;
        this.commentItem = commentItem;
    }

    public String getPostId() {
        return postId;
    }

    public CommentItem getComment() {
        return commentItem;
    }
}
