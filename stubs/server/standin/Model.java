/*
 * Stand-in for the app's backend, which cannot be had: the records the stand-in server keeps in memory (users,
 * posts with their photo bytes, comments, photo requests, one-minute notifications, user notifications, phone
 * verifications, uploaded contacts).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    /** Anything listed newest first and paged. */
    static class Entry {
        long id;
        long createdAtMillis;
    }

    static final class User {
        long id;
        Set<String> tokens = new LinkedHashSet<String>();
        String handle;
        String email;
        String password;
        String platform;
        int clientVersion;
        String pushToken;
        boolean acceptPush = true;
        Map<String, Integer> notificationSettings = new HashMap<String, Integer>();
        String phone;
        Long referredBy;
        Set<Long> following = new LinkedHashSet<Long>();
        Set<Long> subscribed = new LinkedHashSet<Long>();
        Set<Long> mutedPosts = new LinkedHashSet<Long>();
        Set<Long> reportedPosts = new LinkedHashSet<Long>();
        List<Contact> contacts = new ArrayList<Contact>();
    }

    /** An address-book entry uploaded by a user, as written by the contacts upload. */
    static final class Contact {
        String firstName;
        String lastName;
        String phoneNumber;
    }

    static final class Post extends Entry {
        long userId;
        transient byte[] image;
        transient byte[] fullImage;
        String location;
        Double latitude;
        Double longitude;
        boolean hasTallPhoto;
        boolean isPublic;
        boolean isOnboarding;
        Long notificationId;
        Long groupNotificationId;
        /** Liker id to that liker's count (1..3). */
        Map<Long, Integer> likes = new LinkedHashMap<Long, Integer>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Comment extends Entry {
        long userId;
        String text;
        boolean isPrivate;
    }

    /** A friend's request for a photo ("group notification"), made by a ping. */
    static final class PhotoRequest extends Entry {
        long senderId;
        long recipientId;
        long expireAtMillis;
        String message;
        Long answeredPostId;
        boolean ignored;
    }

    /** A one-minute notification for everyone, running from start to expire. */
    static final class GlobalNotification extends Entry {
        long startMillis;
        long expireMillis;
    }

    /** A row of a user's notification list: a like or a comment on a post. */
    static final class UserNotification extends Entry {
        long recipientId;
        String tag;
        long postId;
        long actorId;
        String description;
        boolean isPrivate;
        int count;
        boolean seen;
    }

    static final class Verification extends Entry {
        long userId;
        String phone;
        String pin;
        int attempts;
    }
}
