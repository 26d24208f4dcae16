/*
 * Carries a saved post and an integer post type: type 0 marks an onboarding post, type 1 a
 * global-feed post, and any other value is neither.
 */
package elritec.apps.oneminute.events;

import elritec.apps.oneminute.api.HomeFeedItem;

/**
 * Post that was saved.
 */
public class NewPostSavedEvent {

    private HomeFeedItem post;
    private int postType;

    public NewPostSavedEvent(HomeFeedItem post, int postType) {
        this.post = post;
        this.postType = postType;
    }

    public HomeFeedItem getPost() {
        return post;
    }

    public boolean isOnboarding() {
        return postType == 0;
    }

    public boolean isGlobalFeedPost() {
        return postType == 1;
    }

}
