package elritec.apps.oneminute.api;

/**
 * A page of the world or local feed, with the notification the feed belongs to, if any.
 */
public class HomeFeedResponse extends BaseFeedResponse {

    public FeedNotification notification;

    public static class FeedNotification {
        public long id;
        public long timeMillis;
    }
}
