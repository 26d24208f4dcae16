/*
 * Holds one photo request from the server, with checks for global or expired requests and a
 * factory for an answered group request.
 */
package elritec.apps.oneminute.api;

public class PhotoRequest {
    public String senderId;
    public String senderHandle;
    public Long notificationId;
    public Long groupNotificationId;
    public long expireTimeInMillis;
    public String message;
    public boolean isOnboarding;
    public boolean isAnswered;

    public boolean isGlobal() {
        return (notificationId != null && notificationId != 0) || isOnboarding;
    }

    public boolean isExpired() {
        // Compares against the device clock; an unset expireTimeInMillis of 0 counts as expired.
        return expireTimeInMillis < System.currentTimeMillis();
    }

    /**
     * Leaves notificationId null and expireTimeInMillis 0, so isGlobal is false and isExpired is
     * true.
     */
    public static PhotoRequest createForRespondedGroupPush(Long groupNotificationId, String senderHandle) {
        PhotoRequest request = new PhotoRequest();
        request.groupNotificationId = groupNotificationId;
        request.senderHandle = senderHandle;
        request.isAnswered = true;
        return request;
    }
}
