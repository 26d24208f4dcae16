package elritec.apps.oneminute.api;

/**
 * Response from the API fetching the feed of posts near a given post.
 */
public class NearbyFeedResponse extends BaseFeedResponse {
}
