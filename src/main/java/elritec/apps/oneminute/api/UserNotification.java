/*
 * One notification entry, filled from snake_case JSON such as image_url into imageUrl.
 */
package elritec.apps.oneminute.api;

public class UserNotification {

    public int count;
    public String postId;
    public String description;
    public String imageUrl;
    public String userId;
    public boolean isPrivate;
    public String tag;
    public boolean seen;
}
