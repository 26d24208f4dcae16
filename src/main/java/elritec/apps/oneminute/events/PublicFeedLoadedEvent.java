/*
 * Wraps a public-feed response or Retrofit error through the base class, and adds whether this
 * load was for the first page of the feed.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

/**
 * Feed items for public feed have loaded
 *
 */
public class PublicFeedLoadedEvent extends BaseFeedLoadedEvent {

    private final boolean isFirstPage;

    public PublicFeedLoadedEvent(boolean isFirstPage, BaseFeedResponse response,
            RetrofitError error) {
        super(response, error);
        this.isFirstPage = isFirstPage;
    }

    public boolean isFirstPage() {
        return isFirstPage;
    }
}
