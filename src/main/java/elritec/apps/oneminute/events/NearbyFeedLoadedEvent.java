/*
 * Wraps a nearby-feed response or Retrofit error through the base class; here the response is a
 * NearbyFeedResponse.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.NearbyFeedResponse;

public class NearbyFeedLoadedEvent extends BaseFeedLoadedEvent {
    public NearbyFeedLoadedEvent(NearbyFeedResponse response, RetrofitError error) {
        super(response, error);
    }
}
