package elritec.apps.oneminute.events;

/**
 * Asks to confirm and report a post as spam. Carries only the post id.
 */
public class SpamReportRequestEvent {
    private final String postId;

    public SpamReportRequestEvent(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
