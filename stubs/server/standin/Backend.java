/*
 * Stand-in for the app's backend, which cannot be had: the endpoints of the app's OneMinApis and the work behind
 * them (users and sessions, posts and their photos, feeds, likes, comments, follows, photo requests,
 * notifications, contacts, phone PINs, referrals), plus the version file that UpdateDetector reads. State lives in
 * memory. What would leave the machine (PIN and invite SMS, pushes) goes to the outbox instead.
 */
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Model.Comment;
import standin.Model.Contact;
import standin.Model.Entry;
import standin.Model.GlobalNotification;
import standin.Model.PhotoRequest;
import standin.Model.Post;
import standin.Model.User;
import standin.Model.UserNotification;
import standin.Model.Verification;
import standin.Request.Fail;
import standin.Request.Reply;

final class Backend {
    private static final int PAGE_SIZE = 10;
    private static final double NEAR_KM = 50;
    private static final long REQUEST_WINDOW_MILLIS = 10 * 60 * 1000L;
    private static final long PIN_LIFETIME_MILLIS = 10 * 60 * 1000L;
    private static final long LOCAL_KEEP_MILLIS = 3 * 24 * 60 * 60 * 1000L;
    private static final Pattern AUTHORIZATION = Pattern.compile("(?i)oneminauth\\s+(\\d{1,18}):(\\S+)");

    /** Newest first; ties broken by the higher id. */
    static final Comparator<Entry> NEWEST_FIRST = new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            if (a.createdAtMillis != b.createdAtMillis) {
                return a.createdAtMillis > b.createdAtMillis ? -1 : 1;
            }
            return a.id == b.id ? 0 : (a.id > b.id ? -1 : 1);
        }
    };

    private final String base;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Gson snakeGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Random random = new Random();
    private long lastId;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
    final List<PhotoRequest> requests = new ArrayList<PhotoRequest>();
    final List<GlobalNotification> globals = new ArrayList<GlobalNotification>();
    final List<UserNotification> userNotifications = new ArrayList<UserNotification>();
    final Map<Long, Verification> verifications = new HashMap<Long, Verification>();
    final List<String> outbox = new ArrayList<String>();
    String latestVersion = "1.0";
    String minimumVersion = "1.0";

    /** @param base the server's root URL, e.g. http://127.0.0.1:PORT, used for photo and referral links */
    Backend(String base) {
        this.base = base;
    }

    synchronized Reply handle(Request r) {
        if (r.is("GET", "/photos/#/image.jpg") || r.is("GET", "/photos/#/full.jpg")) {
            Post post = posts.get(Long.parseLong(r.arg));
            if (post == null) {
                throw new Fail(404, "No such photo");
            }
            return new Reply(200, r.path.endsWith("full.jpg") ? post.fullImage : post.image, "image/jpeg");
        }
        if (r.is("GET", "/version_info.json")) {
            return Reply.json(200, gson.toJson(obj("latest_version", latestVersion, "minimum_version", minimumVersion)));
        }
        if (!r.path.startsWith("/api/")) {
            throw new Fail(404, "Not found");
        }
        r.path = r.path.substring("/api".length());
        Object out = api(r);
        if (out instanceof Reply) {
            return (Reply) out;
        }
        return out == null ? new Reply(200, new byte[0], null) : Reply.json(200, gson.toJson(out));
    }

    /** Runs the endpoint the request names. A null result is an empty 200 (the Void endpoints). */
    private Object api(Request r) {
        if (r.is("POST", "/users/register.json")) {
            User user = newUser();
            user.platform = r.str("platform");
            user.clientVersion = (int) r.num("version");
            return obj("id", String.valueOf(user.id), "session_token", newToken(user), "handle", null, "following", false);
        }
        if (r.is("GET", "/users/login.json")) {
            return login(r.need("login").trim(), r.need("password"));
        }
        User me = authenticate(r.authorization);

        // Account and settings
        if (r.is("PUT", "/users/signup.json")) {
            return signup(me, r);
        }
        if (r.is("PUT", "/users/handle.json")) {
            String handle = r.need("handle").trim().toLowerCase(Locale.US);
            String error = handleError(me, handle);
            if (error == null) {
                me.handle = handle;
            }
            return obj("handle", error == null ? handle : null, "error", error);
        }
        if (r.is("GET", "/users/find.json")) {
            User user = byHandle(r.need("username").trim());
            return user == null ? obj()
                    : obj("id", String.valueOf(user.id), "username", user.handle, "following", me.following.contains(user.id));
        }
        if (r.is("PUT", "/users/version.json")) {
            me.clientVersion = (int) r.num("version");
            return null;
        }
        if (r.is("PUT", "/users/notification_token.json")) {
            me.pushToken = r.need("token");
            return null;
        }
        if (r.is("PUT", "/users/accept_push.json")) {
            me.acceptPush = r.flag("accept_push");
            return null;
        }
        if (r.is("PUT", "/users/notification_settings.json")) {
            me.notificationSettings.put(r.need("type"), (int) r.num("enabled"));
            return null;
        }
        if (r.is("GET", "/referral.json")) {
            return obj("link", base + "/r/" + me.id);
        }
        if (r.is("POST", "/users/referred.json")) {
            referred(me, r.num("existing_user"));
            return null;
        }

        // Phone and contacts
        if (r.is("POST", "/users/verify.json")) {
            return verify(me, r.need("phone").trim());
        }
        if (r.is("POST", "/users/confirm_pin.json")) {
            return confirmPin(me, r.num("id"), r.need("pin").trim());
        }
        if (r.is("PUT", "/users/phone.json")) {
            me.phone = r.need("phone").trim();
            return obj("phone", me.phone);
        }
        if (r.is("POST", "/users/text.json")) {
            send("sms to " + r.need("phone_number") + ": " + r.need("text"));
            return obj("sent", true);
        }
        if (r.is("POST", "/users/upload_contacts.json")) {
            ContactsUpload upload = snakeGson.fromJson(new String(r.body, StandardCharsets.UTF_8), ContactsUpload.class);
            me.contacts = upload == null || upload.contacts == null ? new ArrayList<Contact>() : upload.contacts;
            return contactsState(me);
        }
        if (r.is("GET", "/users/my_contacts.json")) {
            return contactsState(me);
        }

        // Follows, subscriptions, pings
        if (r.is("GET", "/follow/#.json")) {
            return obj("following", me.following.contains(Long.parseLong(r.arg)));
        }
        if (r.is("PUT", "/follow/#.json")) {
            return follow(me, userOr404(Long.parseLong(r.arg)), r.flag("following"));
        }
        if (r.is("GET", "/users/followers.json")) {
            List<Object> list = new ArrayList<Object>();
            for (Long id : me.following) {
                list.add(userJson(users.get(id), true));
            }
            return obj("followers", list);
        }
        if (r.is("GET", "/users/not_following.json")) {
            List<Object> list = new ArrayList<Object>();
            for (User user : users.values()) {
                if (user.following.contains(me.id) && !me.following.contains(user.id)) {
                    list.add(userJson(user, false));
                }
            }
            return obj("followers", list);
        }
        if (r.is("POST", "/subscriptions")) {
            long userId = r.num("user_id");
            if (!me.following.contains(userId)) {
                throw new Fail(400, "Follow this user first to subscribe");
            }
            if (r.flag("subscribe")) {
                me.subscribed.add(userId);
            } else {
                me.subscribed.remove(userId);
            }
            return obj("subscribe", me.subscribed.contains(userId));
        }
        if (r.is("POST", "/notifications/push.json")) {
            User recipient = byHandle(r.need("handle").trim());
            if (recipient == null) {
                throw new Fail(400, "There is no user @" + r.need("handle").trim());
            }
            if (recipient == me) {
                throw new Fail(400, "You cannot ping yourself");
            }
            ping(me, recipient, now() + REQUEST_WINDOW_MILLIS);
            return null;
        }
        if (r.is("GET", "/recommendation.json")) {
            return recommendation(me, r.optDouble("latitude"), r.optDouble("longitude"));
        }

        // Posts and feeds
        if (r.is("POST", "/posts.json")) {
            return upload(me, r);
        }
        if (r.is("GET", "/posts/feed.json")) {
            return feed(me, r, select(me, "world", null, null, null), true);
        }
        if (r.is("GET", "/posts/public_feed.json")) {
            return feed(me, r, select(me, "world", null, null, null), false);
        }
        if (r.is("GET", "/posts/local_feed.json")) {
            return feed(me, r, select(me, "local", null, r.optDouble("latitude"), r.optDouble("longitude")), true);
        }
        if (r.is("GET", "/posts/#/nearby.json")) {
            return feed(me, r, select(me, "nearby", visiblePost(me, r.arg), null, null), false);
        }
        if (r.is("GET", "/posts/my_feed.json")) {
            return feed(me, r, select(me, "my", null, null, null), false);
        }
        if (r.is("GET", "/posts/group_feed.json")) {
            return feed(me, r, select(me, "group", null, null, null), false);
        }
        if (r.is("GET", "/posts/following_feed.json")) {
            return feed(me, r, newestPerUser(select(me, "following", null, null, null)), false);
        }
        if (r.is("GET", "/posts/latest.json")) {
            long userId = r.num("user_id");
            List<Post> theirs = new ArrayList<Post>();
            for (Post post : posts.values()) {
                if (post.userId == userId && canSee(me, post)) {
                    theirs.add(post);
                }
            }
            if (theirs.isEmpty()) {
                throw new Fail(404, "This user has no posts");
            }
            Collections.sort(theirs, NEWEST_FIRST);
            return item(theirs.get(0), me);
        }
        if (r.is("GET", "/posts/#.json")) {
            return item(visiblePost(me, r.arg), me);
        }
        if (r.is("DELETE", "/posts/#.json")) {
            Post post = visiblePost(me, r.arg);
            if (post.userId != me.id) {
                throw new Fail(403, "Only the author can delete a post");
            }
            posts.remove(post.id);
            for (Iterator<UserNotification> it = userNotifications.iterator(); it.hasNext(); ) {
                if (it.next().postId == post.id) {
                    it.remove();
                }
            }
            return null;
        }
        if (r.is("GET", "/posts/#/mute.json")) {
            return obj("muted", me.mutedPosts.contains(visiblePost(me, r.arg).id));
        }
        if (r.is("PUT", "/posts/#/mute.json")) {
            long postId = visiblePost(me, r.arg).id;
            if (!me.mutedPosts.remove(postId)) {
                me.mutedPosts.add(postId);
            }
            return obj("muted", me.mutedPosts.contains(postId));
        }
        if (r.is("POST", "/posts/#/spam_report.json")) {
            me.reportedPosts.add(visiblePost(me, r.arg).id);
            return null;
        }
        if (r.is("POST", "/posts/likes.json")) {
            like(me, visiblePost(me, r.need("post_id")), (int) r.num("count"));
            return null;
        }
        if (r.is("GET", "/likes.json")) {
            int total = 0;
            for (Post post : posts.values()) {
                if (post.userId == me.id) {
                    total += totalLikes(post);
                }
            }
            return obj("total", total);
        }
        if (r.is("POST", "/posts/comments.json")) {
            comment(me, visiblePost(me, r.need("post_id")), r.need("text"), r.flag("is_private"));
            return null;
        }

        // Notifications
        if (r.is("GET", "/notifications/active.json")) {
            GlobalNotification active = latestGlobal(true);
            return active == null ? new Reply(204, new byte[0], null) : notificationJson(active, TimeZone.getTimeZone("UTC"));
        }
        if (r.is("GET", "/notifications/local.json")) {
            String zone = r.str("time_zone");
            List<Object> list = new ArrayList<Object>();
            for (GlobalNotification global : globals) {
                if (global.expireMillis > now() - LOCAL_KEEP_MILLIS) {
                    list.add(notificationJson(global, TimeZone.getTimeZone(zone == null ? "UTC" : zone)));
                }
            }
            return list;
        }
        if (r.is("GET", "/users/notifications/request.json")) {
            return photoRequests(me);
        }
        if (r.is("POST", "/notifications/ignore.json")) {
            long id = r.num("notification_id");
            for (PhotoRequest request : requests) {
                if (request.id == id && request.recipientId == me.id) {
                    request.ignored = true;
                }
            }
            return null;
        }
        if (r.is("GET", "/users/notifications.json")) {
            List<UserNotification> mine = new ArrayList<UserNotification>();
            for (UserNotification n : userNotifications) {
                if (n.recipientId == me.id) {
                    mine.add(n);
                }
            }
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            for (UserNotification n : page(mine, r.str("paging_key"), out)) {
                list.add(obj("count", n.count, "post_id", String.valueOf(n.postId), "description", n.description,
                        "image_url", photoUrl(n.postId, "image"), "user_id", String.valueOf(n.actorId),
                        "is_private", n.isPrivate, "tag", n.tag, "seen", n.seen));
            }
            out.put("notifications", list);
            return out;
        }
        if (r.is("PUT", "/users/notification_ack.json")) {
            for (UserNotification n : userNotifications) {
                if (n.recipientId == me.id && n.tag.equals("like")) {
                    n.seen = true;
                }
            }
            return null;
        }
        throw new Fail(404, "No endpoint " + r.method + " " + r.path);
    }

    // ---- Users

    User newUser() {
        User user = new User();
        user.id = ++lastId;
        users.put(user.id, user);
        return user;
    }

    String newToken(User user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        user.tokens.add(token);
        return token;
    }

    /** The user named by "Authorization: oneminauth ID:TOKEN", or 401. */
    private User authenticate(String header) {
        Matcher auth = AUTHORIZATION.matcher(header == null ? "" : header.trim());
        User user = auth.matches() ? users.get(Long.parseLong(auth.group(1))) : null;
        if (user == null || !user.tokens.contains(auth.group(2))) {
            throw new Fail(401, "unauthorized");
        }
        return user;
    }

    private User userOr404(long id) {
        User user = users.get(id);
        if (user == null) {
            throw new Fail(404, "No such user");
        }
        return user;
    }

    private User byHandle(String handle) {
        for (User user : users.values()) {
            if (handle.equalsIgnoreCase(user.handle)) {
                return user;
            }
        }
        return null;
    }

    private Object login(String login, String password) {
        for (User user : users.values()) {
            if (user.password != null && user.password.equals(password)
                    && (login.equalsIgnoreCase(user.handle) || login.equalsIgnoreCase(user.email))) {
                return obj("id", String.valueOf(user.id), "session_token", newToken(user), "handle", user.handle,
                        "email", user.email, "error", null);
            }
        }
        return obj("error", "Wrong handle/email or password");
    }

    /** Sets email and password, and the handle too unless this is an existing account (existing=true or no handle). */
    private Object signup(User me, Request r) {
        String handle = r.need("handle").trim().toLowerCase(Locale.US);
        String email = r.need("email").trim();
        String password = r.need("password");
        boolean existing = r.flag("existing");
        String error = null;
        if (!email.contains("@")) {
            error = "Please enter a valid email address";
        } else if (password.isEmpty()) {
            error = "Please enter a password";
        } else if (!existing) {
            error = handleError(me, handle);
        }
        for (User user : users.values()) {
            if (error == null && user != me && email.equalsIgnoreCase(user.email)) {
                error = "This email is already registered";
            }
        }
        if (error != null) {
            return obj("handle", null, "error", error);
        }
        if (!existing) {
            me.handle = handle;
        }
        me.email = email;
        me.password = password;
        return obj("handle", me.handle, "error", null);
    }

    private String handleError(User me, String handle) {
        if (handle.length() < 3) {
            return "A handle needs at least 3 characters";
        }
        User owner = byHandle(handle);
        return owner != null && owner != me ? "Handle taken" : null;
    }

    private void referred(User me, long referrerId) {
        User referrer = users.get(referrerId);
        if (referrer == null || referrer == me) {
            throw new Fail(400, "Unknown referrer");
        }
        if (me.referredBy == null) {
            me.referredBy = referrer.id;
            int referrals = 0;
            for (User user : users.values()) {
                if (Long.valueOf(referrer.id).equals(user.referredBy)) {
                    referrals++;
                }
            }
            push(referrer, "user_referred", obj("message", name(me) + " joined through your link",
                    "doubles", String.valueOf(referrals)));
        }
    }

    private Map<String, Object> userJson(User user, boolean following) {
        return obj("id", String.valueOf(user.id), "handle", user.handle, "following", following);
    }

    private String name(User user) {
        return user.handle == null ? "Someone" : user.handle;
    }

    // ---- Phone numbers and contacts

    private Object verify(User me, String phone) {
        if (digits(phone).length() < 6) {
            throw new Fail(400, "Invalid phone number");
        }
        Verification verification = new Verification();
        verification.id = ++lastId;
        verification.createdAtMillis = now();
        verification.userId = me.id;
        verification.phone = phone;
        verification.pin = String.format(Locale.US, "%04d", random.nextInt(10000));
        verifications.put(verification.id, verification);
        send("sms to " + phone + ": Your oneminute code is " + verification.pin);
        return obj("id", verification.id);
    }

    private Object confirmPin(User me, long id, String pin) {
        Verification verification = verifications.get(id);
        if (verification == null || verification.userId != me.id) {
            throw new Fail(404, "No such verification");
        }
        boolean verified = ++verification.attempts <= 5 && verification.pin.equals(pin)
                && now() - verification.createdAtMillis < PIN_LIFETIME_MILLIS;
        if (verified) {
            me.phone = verification.phone;
            verifications.remove(id);
        }
        return obj("verified", verified);
    }

    /** The body of POST /users/upload_contacts.json. */
    static final class ContactsUpload {
        List<Contact> contacts;
    }

    /** users: registered users (not me, not followed yet) whose phone is among my contacts; contacts: the rest. */
    private Object contactsState(User me) {
        List<Object> matched = new ArrayList<Object>();
        List<Object> unmatched = new ArrayList<Object>();
        for (Contact contact : me.contacts) {
            User match = null;
            for (User user : users.values()) {
                if (user != me && samePhone(user.phone, contact.phoneNumber)) {
                    match = user;
                    break;
                }
            }
            if (match == null) {
                unmatched.add(obj("first_name", contact.firstName, "last_name", contact.lastName,
                        "phone_number", contact.phoneNumber));
            } else if (!me.following.contains(match.id)) {
                matched.add(obj("id", match.id, "first_name", contact.firstName, "last_name", contact.lastName,
                        "phone_number", contact.phoneNumber, "handle", match.handle));
            }
        }
        return obj("contacts", unmatched, "users", matched);
    }

    /** Digits only, compared on the last 10 digits; a shorter number (7+ digits) may match the end of a longer one. */
    private static boolean samePhone(String a, String b) {
        String x = last10(digits(a));
        String y = last10(digits(b));
        return x.length() >= 7 && y.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    private static String last10(String digits) {
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    // ---- Follows, pings and recommendations

    private Object follow(User me, User user, boolean following) {
        if (following && user != me) {
            if (me.following.add(user.id)) {
                me.subscribed.add(user.id);
                push(user, "following", obj("message", name(me) + " added you", "user_id", String.valueOf(me.id),
                        "is_mutual_follow", user.following.contains(me.id)));
            }
        } else {
            me.following.remove(user.id);
            me.subscribed.remove(user.id);
        }
        return obj("following", me.following.contains(user.id));
    }

    /** A photo request from sender to recipient, pushed to the recipient. */
    PhotoRequest ping(User sender, User recipient, long expireAtMillis) {
        PhotoRequest request = new PhotoRequest();
        request.id = ++lastId;
        request.createdAtMillis = now();
        request.senderId = sender.id;
        request.recipientId = recipient.id;
        request.expireAtMillis = expireAtMillis;
        request.message = name(sender) + " wants a photo from you";
        requests.add(request);
        push(recipient, "group_post", obj("message", request.message,
                "group_notification_id", String.valueOf(request.id),
                "expire_time_in_millis", String.valueOf(request.expireAtMillis),
                "following_user", recipient.following.contains(sender.id),
                "sender_id", String.valueOf(sender.id), "sender_handle", sender.handle));
        return request;
    }

    private Object photoRequests(User me) {
        List<Object> list = new ArrayList<Object>();
        GlobalNotification active = latestGlobal(true);
        if (active != null) {
            boolean answered = false;
            for (Post post : posts.values()) {
                answered |= post.userId == me.id && Long.valueOf(active.id).equals(post.notificationId);
            }
            list.add(obj("notification_id", active.id, "group_notification_id", null,
                    "expire_time_in_millis", active.expireMillis, "is_onboarding", false, "is_answered", answered));
        }
        List<PhotoRequest> mine = new ArrayList<PhotoRequest>();
        for (PhotoRequest request : requests) {
            if (request.recipientId == me.id && !request.ignored) {
                mine.add(request);
            }
        }
        Collections.sort(mine, NEWEST_FIRST);
        for (PhotoRequest request : mine) {
            User sender = users.get(request.senderId);
            list.add(obj("sender_id", String.valueOf(sender.id), "sender_handle", sender.handle,
                    "notification_id", null, "group_notification_id", request.id,
                    "expire_time_in_millis", request.expireAtMillis, "message", request.message,
                    "is_onboarding", false, "is_answered", request.answeredPostId != null));
        }
        return list;
    }

    /** One recent public post per user I do not follow, nearest first when I give a location. */
    private Object recommendation(User me, final Double latitude, final Double longitude) {
        List<Post> list = newestPerUser(select(me, "recommended", null, null, null));
        Collections.sort(list, NEWEST_FIRST);
        if (latitude != null && longitude != null) {
            Collections.sort(list, new Comparator<Post>() {
                @Override
                public int compare(Post a, Post b) {
                    return Double.compare(distanceKm(a, latitude, longitude), distanceKm(b, latitude, longitude));
                }
            });
        }
        List<Object> out = new ArrayList<Object>();
        for (Post post : list) {
            out.add(obj("id", String.valueOf(post.id), "url", photoUrl(post.id, "image"), "user_id", post.userId,
                    "location", post.location));
        }
        return obj("posts", out);
    }

    // ---- Posts

    private Object upload(User me, Request r) {
        byte[] full = r.files.get("full_sized_photo");
        byte[] image = r.files.get("image");
        if (full == null || image == null) {
            throw new Fail(400, "Both photos are needed");
        }
        Post post = newPost(me, image, full, now());
        post.location = r.str("location");
        post.latitude = r.optDouble("latitude");
        post.longitude = r.optDouble("longitude");
        post.hasTallPhoto = r.flag("has_tall_photo");
        post.isPublic = r.flag("is_public");
        post.isOnboarding = r.flag("is_onboarding");
        post.notificationId = r.optNum("notification_id");
        post.groupNotificationId = r.optNum("group_notification_id");
        String comment = r.str("comment");
        if (comment != null && !comment.trim().isEmpty()) {
            addComment(post, me, comment, false);
        }
        for (PhotoRequest request : requests) {
            if (Long.valueOf(request.id).equals(post.groupNotificationId) && request.recipientId == me.id) {
                request.answeredPostId = post.id;
                push(users.get(request.senderId), "group_response_push", obj("message", name(me) + " sent you a photo",
                        "post_id", post.id, "image_url", photoUrl(post.id, "image")));
            }
        }
        for (User user : users.values()) {
            if (user.subscribed.contains(me.id) && canSee(user, post)) {
                push(user, "subscription_push", obj("message", name(me) + " posted a photo",
                        "user_id", String.valueOf(me.id)));
            }
        }
        return item(post, me);
    }

    Post newPost(User author, byte[] image, byte[] fullImage, long createdAtMillis) {
        Post post = new Post();
        post.id = ++lastId;
        post.userId = author.id;
        post.image = image;
        post.fullImage = fullImage;
        post.createdAtMillis = createdAtMillis;
        posts.put(post.id, post);
        return post;
    }

    private boolean canSee(User me, Post post) {
        if (me.reportedPosts.contains(post.id)) {
            return false;
        }
        return post.isPublic || post.userId == me.id || me.following.contains(post.userId) || isRequestSender(me, post);
    }

    /** True when the post answers a photo request that this user sent. */
    private boolean isRequestSender(User me, Post post) {
        for (PhotoRequest request : requests) {
            if (request.senderId == me.id && Long.valueOf(post.id).equals(request.answeredPostId)) {
                return true;
            }
        }
        return false;
    }

    private Post visiblePost(User me, String id) {
        Post post = posts.get(Long.parseLong(id));
        if (post == null || !canSee(me, post)) {
            throw new Fail(404, "No such post");
        }
        return post;
    }

    /**
     * The posts I can see for one feed: world (public), local (public near a point), nearby, my, following (mine and
     * those of the users I follow), recommended (public ones of users I do not follow) or group.
     */
    private List<Post> select(User me, String feed, Post center, Double latitude, Double longitude) {
        List<Post> out = new ArrayList<Post>();
        for (Post post : posts.values()) {
            boolean in;
            if (feed.equals("world")) {
                in = post.isPublic;
            } else if (feed.equals("local")) {
                in = post.isPublic && distanceKm(post, latitude, longitude) <= NEAR_KM;
            } else if (feed.equals("nearby")) {
                in = post == center || post.isPublic && (center.latitude != null
                        ? distanceKm(post, center.latitude, center.longitude) <= NEAR_KM
                        : center.location != null && center.location.equals(post.location));
            } else if (feed.equals("my")) {
                in = post.userId == me.id;
            } else if (feed.equals("following")) {
                in = post.userId == me.id || me.following.contains(post.userId);
            } else if (feed.equals("recommended")) {
                in = post.isPublic && post.userId != me.id && !me.following.contains(post.userId);
            } else {
                in = post.groupNotificationId != null && (post.userId == me.id || isRequestSender(me, post));
            }
            if (in && canSee(me, post)) {
                out.add(post);
            }
        }
        return out;
    }

    /** The newest post of each user among these. */
    private static List<Post> newestPerUser(List<Post> selected) {
        Map<Long, Post> newestByUser = new HashMap<Long, Post>();
        for (Post post : selected) {
            Post newest = newestByUser.get(post.userId);
            if (newest == null || NEWEST_FIRST.compare(post, newest) < 0) {
                newestByUser.put(post.userId, post);
            }
        }
        return new ArrayList<Post>(newestByUser.values());
    }

    private Map<String, Object> feed(User me, Request r, List<Post> selected, boolean withNotification) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        List<Object> items = new ArrayList<Object>();
        for (Post post : page(selected, r.str("paging_key"), out)) {
            items.add(item(post, me));
        }
        out.put("posts", items);
        if (withNotification) {
            GlobalNotification latest = latestGlobal(false);
            out.put("notification", latest == null ? null : obj("id", latest.id, "time_millis", latest.startMillis));
        }
        return out;
    }

    /**
     * Sorts newest first and returns the page after the paging key ("CREATED_ID" of the last item of the page
     * before; null for the first page). Puts the next page's key, or null after the last page, into out.
     */
    private static <T extends Entry> List<T> page(List<T> items, String pagingKey, Map<String, Object> out) {
        Collections.sort(items, NEWEST_FIRST);
        int from = 0;
        if (pagingKey != null) {
            Entry last = new Entry();
            last.createdAtMillis = Long.parseLong(pagingKey.substring(0, pagingKey.lastIndexOf('_')));
            last.id = Long.parseLong(pagingKey.substring(pagingKey.lastIndexOf('_') + 1));
            while (from < items.size() && NEWEST_FIRST.compare(items.get(from), last) <= 0) {
                from++;
            }
        }
        int to = Math.min(items.size(), from + PAGE_SIZE);
        out.put("paging_key", to < items.size() ? items.get(to - 1).createdAtMillis + "_" + items.get(to - 1).id : null);
        return new ArrayList<T>(items.subList(from, to));
    }

    /** A post as the given user sees it (the app's HomeFeedItem). */
    private Map<String, Object> item(Post post, User me) {
        User author = users.get(post.userId);
        List<Object> all = new ArrayList<Object>();
        List<Object> publicComments = new ArrayList<Object>();
        List<Object> privateComments = new ArrayList<Object>();
        for (Comment comment : post.comments) {
            if (comment.isPrivate && post.userId != me.id && comment.userId != me.id) {
                continue;
            }
            Map<String, Object> json = obj("id", String.valueOf(comment.id), "user_id", String.valueOf(comment.userId),
                    "text", comment.text, "created_at_millis", comment.createdAtMillis);
            all.add(json);
            (comment.isPrivate ? privateComments : publicComments).add(json);
        }
        Integer myLikes = post.likes.get(me.id);
        return obj("id", String.valueOf(post.id), "url", photoUrl(post.id, "image"),
                "full_photo_url", photoUrl(post.id, "full"), "handle", author.handle, "location", post.location,
                "comments", all, "public_comments", publicComments, "private_comments", privateComments,
                "following_user", me.following.contains(post.userId), "total_likes", totalLikes(post),
                "my_likes", myLikes == null ? 0 : myLikes, "user_id", post.userId,
                "show_toggle", post.userId == me.id || me.following.contains(post.userId),
                "created_at_millis", post.createdAtMillis, "has_tall_photo", post.hasTallPhoto,
                "subscribed", me.subscribed.contains(post.userId),
                "group_notification_id", post.groupNotificationId == null ? null : String.valueOf(post.groupNotificationId));
    }

    private String photoUrl(long postId, String which) {
        return base + "/photos/" + postId + "/" + which + ".jpg";
    }

    private static double distanceKm(Post post, Double latitude, Double longitude) {
        if (post.latitude == null || post.longitude == null || latitude == null || longitude == null) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(latitude - post.latitude);
        double dLon = Math.toRadians(longitude - post.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(post.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- Likes and comments

    private static int totalLikes(Post post) {
        int total = 0;
        for (int count : post.likes.values()) {
            total += count;
        }
        return total;
    }

    /** count is my running total on the post (1..3), not a step; the owner gets one like row per post. */
    private void like(User me, Post post, int count) {
        post.likes.put(me.id, count);
        User owner = users.get(post.userId);
        if (owner == me || owner.mutedPosts.contains(post.id)) {
            return;
        }
        UserNotification row = null;
        for (UserNotification n : userNotifications) {
            if (n.recipientId == owner.id && n.postId == post.id && n.tag.equals("like")) {
                row = n;
            }
        }
        if (row == null) {
            row = newUserNotification(owner, "like", post, false);
        }
        row.createdAtMillis = now();
        row.actorId = me.id;
        row.count = totalLikes(post);
        row.description = name(me) + " liked your photo";
        row.seen = false;
        push(owner, "like", obj("message", row.description, "post_id", String.valueOf(post.id)));
    }

    /** Adds the comment; the owner gets "comment", earlier public commenters "comment_on_same_post". */
    private void comment(User me, Post post, String text, boolean isPrivate) {
        Comment comment = addComment(post, me, text, isPrivate);
        Set<Long> recipients = new LinkedHashSet<Long>();
        recipients.add(post.userId);
        for (Comment earlier : post.comments) {
            if (!isPrivate && !earlier.isPrivate) {
                recipients.add(earlier.userId);
            }
        }
        recipients.remove(me.id);
        for (long recipientId : recipients) {
            User recipient = users.get(recipientId);
            if (!recipient.mutedPosts.contains(post.id)) {
                String tag = recipientId == post.userId ? "comment" : "comment_on_same_post";
                UserNotification row = newUserNotification(recipient, tag, post, isPrivate);
                row.actorId = me.id;
                row.description = comment.text;
                row.count = 1;
                push(recipient, tag, obj("message", name(me) + " commented: " + text, "post_id", String.valueOf(post.id),
                        "comment", obj("is_private", isPrivate)));
            }
        }
    }

    /** Stores the text as the app shows its own copy: with " - handle" when the writer has a handle. */
    private Comment addComment(Post post, User writer, String text, boolean isPrivate) {
        Comment comment = new Comment();
        comment.id = ++lastId;
        comment.createdAtMillis = now();
        comment.userId = writer.id;
        comment.text = writer.handle == null ? text : text + " - " + writer.handle;
        comment.isPrivate = isPrivate;
        post.comments.add(comment);
        return comment;
    }

    private UserNotification newUserNotification(User recipient, String tag, Post post, boolean isPrivate) {
        UserNotification row = new UserNotification();
        row.id = ++lastId;
        row.createdAtMillis = now();
        row.recipientId = recipient.id;
        row.tag = tag;
        row.postId = post.id;
        row.isPrivate = isPrivate;
        userNotifications.add(row);
        return row;
    }

    // ---- One-minute notifications

    GlobalNotification addGlobal(long startMillis, long expireMillis) {
        GlobalNotification global = new GlobalNotification();
        global.id = ++lastId;
        global.startMillis = startMillis;
        global.expireMillis = expireMillis;
        globals.add(global);
        return global;
    }

    /** The latest notification started by now (and still running, when asked), or null. */
    private GlobalNotification latestGlobal(boolean running) {
        GlobalNotification latest = null;
        for (GlobalNotification global : globals) {
            if (global.startMillis <= now() && (!running || now() < global.expireMillis)
                    && (latest == null || global.startMillis > latest.startMillis)) {
                latest = global;
            }
        }
        return latest;
    }

    /** The app's Notification: the start date in the given time zone, with an RFC 822 offset. */
    private Object notificationJson(GlobalNotification global, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(zone);
        return obj("notification_id", global.id, "date", format.format(new Date(global.startMillis)),
                "expire_time_in_millis", global.expireMillis);
    }

    // ---- Outbox

    /** Sends a push to a user unless they turned pushes, or this kind of push, off. */
    private void push(User to, String tag, Map<String, Object> data) {
        Integer enabled = to.notificationSettings.get(tag);
        if (!to.acceptPush || (enabled != null && enabled == 0)) {
            return;
        }
        Map<String, Object> payload = obj("tag", tag);
        payload.putAll(data);
        send("push to " + to.id + (to.handle == null ? "" : " (" + to.handle + ")") + ": " + gson.toJson(payload));
    }

    private void send(String message) {
        outbox.add(message);
        System.out.println("[stand-in outbox] " + message);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A JSON object from key, value pairs, in order. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
