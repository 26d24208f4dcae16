/*
 * Carries only the id of the post that was deleted.
 */
package elritec.apps.oneminute.events;

public class PostDeletedEvent {
    private final String id;

    public PostDeletedEvent(String id) {
        this.id = id;
    }

    public String getPostId() {
        return id;
    }
}
