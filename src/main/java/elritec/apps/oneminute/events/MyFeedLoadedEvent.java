package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

/**
 * A page of the user's own posts. Like the group feed, it carries no first-page flag.
 */
public class MyFeedLoadedEvent extends BaseFeedLoadedEvent {

    public MyFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        super(response, error);
    }
}
