/*
 * Holds the list of posts returned by getRecommendation.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class RecommendationResponse {

    public List<RecommendedPost> posts;

    /**
     * Fields are filled from snake_case JSON, so user_id lands in userId.
     */
    public class RecommendedPost {
        public String id;
        public String url;
        public long userId;
        public String location;

        public RecommendedPost(String id, String url, long userId, String location) {
            this.id = id;
            this.url = url;
            this.userId = userId;
            this.location = location;
        }
    }
}
