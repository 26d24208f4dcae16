/*
 * Wraps a group-feed response or Retrofit error through the base class, adding no further data.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

public class GroupFeedLoadedEvent extends BaseFeedLoadedEvent {

    public GroupFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        super(response, error);
    }
}
