/*
 * Wraps a following-feed response or Retrofit error through the base class, and adds whether this
 * load was for the first page of the feed.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

public class FollowingFeedLoadedEvent extends BaseFeedLoadedEvent {

    private final boolean isFirstPage;

    public FollowingFeedLoadedEvent(boolean isFirstPage, BaseFeedResponse response,
            RetrofitError error) {
        super(response, error);
        this.isFirstPage = isFirstPage;
    }

    public boolean isFirstPage() {
        return isFirstPage;
    }
}
