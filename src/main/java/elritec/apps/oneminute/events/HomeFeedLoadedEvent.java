package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

/**
 * This event contains the Home Feed items that were loaded or an error generated while loading.
 */
public class HomeFeedLoadedEvent extends BaseFeedLoadedEvent {
    /**
     * isFirstPage tells receivers whether this result is the first page of the home feed.
     */
    private final boolean isFirstPage;

    public HomeFeedLoadedEvent(boolean isFirstPage, BaseFeedResponse response, RetrofitError error) {
        super(response, error);
        this.isFirstPage = isFirstPage;
    }

    public boolean isFirstPage() {
        return isFirstPage;
    }
}
