/*
 * Carries the feed post whose comment button was tapped, so the handler knows which post to
 * comment on.
 */
package elritec.apps.oneminute.events;

import elritec.apps.oneminute.api.HomeFeedItem;

public class CommentButtonClickedEvent {

    private final HomeFeedItem postItem;

    public CommentButtonClickedEvent(HomeFeedItem postItem) {
        this.postItem = postItem;
    }

    public HomeFeedItem getPost() {
        return postItem;
    }
}
