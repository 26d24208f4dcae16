package elritec.apps.oneminute.events;

import java.util.List;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;
import elritec.apps.oneminute.api.HomeFeedItem;

/**
 * A loaded feed page or the error that stopped it. Without a response, posts and paging key are
 * null.
 */
public class BaseFeedLoadedEvent {

    private final BaseFeedResponse response;
    private final RetrofitError error;

    public BaseFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        this.response = response;
        this.error = error;
    }

    public RetrofitError getError() {
        return error;
    }

    public List<HomeFeedItem> getPosts() {
        return response == null ? null : response.posts;
    }

    public String getPagingKey() {
        return response == null ? null : response.pagingKey;
    }
}
