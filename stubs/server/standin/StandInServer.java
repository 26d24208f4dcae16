/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on 127.0.0.1 (a free port) that answers
 * the app's API under /api, serves the uploaded photos and the UpdateDetector version file, and keeps its data in
 * memory. Tests and the start command start it in their own JVM; this class is their handle on it.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Model.Post;
import standin.Model.User;
import standin.Request.Fail;
import standin.Request.Reply;

public final class StandInServer {
    private static StandInServer instance;

    private final String base;
    private volatile Backend backend;

    /** Starts the server on the first call in this JVM and returns it. */
    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in server could not start", e);
            }
        }
        return instance;
    }

    private StandInServer() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        backend = new Backend(base);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        System.out.println("[stand-in] server listening at " + base);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = backend.handle(new Request(exchange));
        } catch (Fail fail) {
            reply = error(fail.status, fail.getMessage());
        } catch (IllegalArgumentException | JsonParseException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
        }
        exchange.close();
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return Reply.json(status, body.toString());
    }

    /** The app's "apiEndpoint" preference value, e.g. http://127.0.0.1:PORT/api. */
    public String apiUrl() {
        return base + "/api";
    }

    /** The app's "versionInfoUrl" preference value: {"latest_version":..,"minimum_version":..}. */
    public String versionFileUrl() {
        return base + "/version_info.json";
    }

    /** Forgets all data: users, posts, requests, notifications, the outbox; the version file goes back to 1.0. */
    public void reset() {
        backend = new Backend(base);
    }

    /** Copies of the messages that would have left the machine (PIN and invite SMS, pushes), oldest first. */
    public List<String> outbox() {
        synchronized (backend) {
            return new ArrayList<String>(backend.outbox);
        }
    }

    /** Sets the version file that UpdateDetector reads. */
    public void setVersionFile(String latestVersion, String minimumVersion) {
        synchronized (backend) {
            backend.latestVersion = latestVersion;
            backend.minimumVersion = minimumVersion;
        }
    }

    /** Creates a user as one who signed up elsewhere; any argument may be null. Returns the user id. */
    public long addUser(String handle, String email, String password, String phone) {
        synchronized (backend) {
            User user = backend.newUser();
            user.handle = handle == null ? null : handle.toLowerCase();
            user.email = email;
            user.password = password;
            user.phone = phone;
            return user.id;
        }
    }

    /** Stores a post of that user with the given JPEG bytes as both photos. Returns the post id. */
    public long addPost(long userId, byte[] jpeg, boolean isPublic, String location, Double latitude,
                        Double longitude, long createdAtMillis) {
        synchronized (backend) {
            Post post = backend.newPost(backend.users.get(userId), jpeg, jpeg, createdAtMillis);
            post.isPublic = isPublic;
            post.location = location;
            post.latitude = latitude;
            post.longitude = longitude;
            return post.id;
        }
    }

    /** Makes follower follow followee (subscribed too, as a follow from the app does). */
    public void follow(long followerId, long followeeId) {
        synchronized (backend) {
            User follower = backend.users.get(followerId);
            follower.following.add(followeeId);
            follower.subscribed.add(followeeId);
        }
    }

    /** Adds a one-minute notification: active while start <= now < expire, listed by local.json. Returns its id. */
    public long addNotification(long startMillis, long expireMillis) {
        synchronized (backend) {
            return backend.addGlobal(startMillis, expireMillis).id;
        }
    }

    /** Adds a photo request from sender to recipient, as a ping does, expiring then. Returns its group notification id. */
    public long addPhotoRequest(long senderId, long recipientId, long expireAtMillis) {
        synchronized (backend) {
            return backend.ping(backend.users.get(senderId), backend.users.get(recipientId), expireAtMillis).id;
        }
    }

    /** Stores the recipient's answer to that photo request (a group post, not public), as a group post does. Returns the post id. */
    public long answerPhotoRequest(long groupNotificationId, byte[] jpeg, long createdAtMillis) {
        synchronized (backend) {
            for (Model.PhotoRequest request : backend.requests) {
                if (request.id == groupNotificationId) {
                    Post post = backend.newPost(backend.users.get(request.recipientId), jpeg, jpeg, createdAtMillis);
                    post.groupNotificationId = request.id;
                    request.answeredPostId = post.id;
                    return post.id;
                }
            }
            throw new IllegalArgumentException("No photo request " + groupNotificationId);
        }
    }

    /** Opens a new session of that user and returns its token (the app's "requestUserToken" preference). */
    public String newSession(long userId) {
        synchronized (backend) {
            return backend.newToken(backend.users.get(userId));
        }
    }

    /**
     * Calls the API as that user would from another device (a new session of theirs), e.g.
     * call(bob, "POST", "/posts/likes.json", "post_id=5&count=2"). formBody may be null. Returns the status and the
     * body as "STATUS BODY".
     */
    public String call(long asUserId, String method, String path, String formBody) throws IOException {
        String token = newSession(asUserId);
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "oneminauth " + asUserId + ":" + token);
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.getOutputStream().write(formBody.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + new String(Request.readAll(in), StandardCharsets.UTF_8);
    }

    /** What the server holds about a user (handle, email, phone, follows, settings ...), as JSON. */
    public JsonObject user(long id) {
        synchronized (backend) {
            return new Gson().toJsonTree(backend.users.get(id)).getAsJsonObject();
        }
    }

    /** What the server holds about a post (likes, comments, flags ...; photos left out), as JSON, or null. */
    public JsonObject post(long id) {
        synchronized (backend) {
            Post post = backend.posts.get(id);
            return post == null ? null : new Gson().toJsonTree(post).getAsJsonObject();
        }
    }

    /** The ids of that user's posts, newest first. */
    public List<Long> postIds(long userId) {
        synchronized (backend) {
            List<Post> theirs = new ArrayList<Post>();
            for (Post post : backend.posts.values()) {
                if (post.userId == userId) {
                    theirs.add(post);
                }
            }
            Collections.sort(theirs, Backend.NEWEST_FIRST);
            List<Long> ids = new ArrayList<Long>();
            for (Post post : theirs) {
                ids.add(post.id);
            }
            return ids;
        }
    }
}
