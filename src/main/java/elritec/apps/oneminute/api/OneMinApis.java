/*
 * Declares the app's calls to its HTTP backend as a Retrofit interface: each method's annotations
 * give the verb and path, and its parameters become form fields, query parameters, multipart
 * parts, path segments or a raw body. Every method returns void and takes a Callback last, so the
 * call returns at once and the parsed reply or a RetrofitError arrives later through that
 * callback. Instances come from OneMinApisUtil.getApisHandler, which sets the base URL, adds the
 * Accept header, adds the Authorization header once credentials are stored, and parses JSON into
 * the named reply types.
 */
package elritec.apps.oneminute.api;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

import elritec.apps.oneminute.model.notification.Notification;

/**
 * Paths are relative to the endpoint chosen in OneMinApisUtil, so /users/register.json is appended
 * to that base URL.
 */
public interface OneMinApis {

    /**
     * Runs before any user id or token is stored, so the interceptor adds no Authorization header;
     * OneMinAuthHelper.register passes the app version number and saves the returned id and
     * session token.
     */
    @FormUrlEncoded
    @POST("/users/register.json")
    void register(@Field("platform") String platform,
                  @Field("language") String language,
                  @Field("version") int version,
                  Callback<User> callback);

    /**
     * Uses PUT on the same path as setEmailAndPass; the three values go as url-encoded form fields
     * and the reply is parsed into HandleResponse.
     */
    @FormUrlEncoded
    @PUT("/users/signup.json")
    void signup(@Field("handle") String handle,
                @Field("email") String email,
                @Field("password") String password,
                Callback<HandleResponse> callback);

    /**
     * Same request as signup with one extra form field, existing, sent as the text true or false.
     */
    @FormUrlEncoded
    @PUT("/users/signup.json")
    void setEmailAndPass(@Field("handle") String handle,
                         @Field("email") String email,
                         @Field("password") String password,
                         @Field("existing") boolean existing,
                         Callback<HandleResponse> callback);

    /**
     * The login name or email and the password are query parameters of a GET, so they become part
     * of the request URL rather than a form body.
     */
    @GET("/users/login.json")
    void login(@Query("login") String handleOrEmail,
               @Query("password") String password,
               Callback<LoginResponse> callback);

    /**
     * The reply maps onto SearchUserResponse, which holds a single id, username and following
     * flag.
     */
    @GET("/users/find.json")
    void searchUser(@Query("username") String username, Callback<SearchUserResponse> callback);

    /**
     * Sends two image files plus metadata as multipart parts. The two notification ids and the
     * coordinates are boxed types, so they can be null, while the flags and millisecond timestamps
     * are primitives that always carry a value. The created post comes back as a HomeFeedItem.
     */
    @Multipart
    @POST("/posts.json")
    void posts(@Part("full_sized_photo") TypedFile fullSizedPhoto,
               @Part("image") TypedFile image,
               @Part("notification_id") Long notificationId,
               @Part("group_notification_id") Long groupNotificationId,
               @Part("is_onboarding") boolean isOnboarding,
               @Part("location") String location,
               @Part("latitude") Double latitude,
               @Part("longitude") Double longitude,
               @Part("has_tall_photo") boolean hasTallPhoto,
               @Part("client_millis") long clientMillis,
               @Part("client_camera_open_millis") long clientCameraOpenMillis,
               @Part("is_public") boolean isPublic,
               @Part("comment") String comment,
               Callback<HomeFeedItem> callback);

    /**
     * isPrivate is always sent as true or false; the reply body is discarded (Void).
     */
    @FormUrlEncoded
    @POST("/posts/comments.json")
    void commentOnPost(@Field("post_id") long postId,
                       @Field("text") String text,
                       @Field("device_id") String deviceId,
                       @Field("is_private") boolean isPrivate,
                       Callback<Void> callback);

    /**
     * Sends the post id and an integer count as form fields; the reply body is discarded.
     */
    @FormUrlEncoded
    @POST("/posts/likes.json")
    void likePost(@Field("post_id") long postId,
                  @Field("count") int count,
                  Callback<Void> callback);

    /**
     * Returns one Notification object, while getNotificationsLocal returns a list.
     */
    @GET("/notifications/active.json")
    void getNotificationsActive(Callback<Notification> callback);

    /**
     * time_zone goes as a query parameter and the reply is a JSON array mapped to a list of
     * Notification.
     */
    @GET("/notifications/local.json")
    void getNotificationsLocal(@Query("time_zone") String timeZone,
                               Callback<List<Notification>> callback);

    /**
     * Posts only the notification id as a form field; the reply body is discarded.
     */
    @FormUrlEncoded
    @POST("/notifications/ignore.json")
    void chooseNotToPingBack(@Field("notification_id") long notificationId, Callback<Void> ignoreCallback);

    /**
     * Takes primitive coordinates, so unlike getRecommendation a caller cannot leave them null;
     * paging_key is passed through as given to pick the page.
     */
    @GET("/posts/local_feed.json")
    void localFeed(@Query("latitude") double latitude,
                   @Query("longitude") double longitude,
                   @Query("paging_key") String pagingKey,
                   Callback<HomeFeedResponse> callback);

    /**
     * followingFeed, myFeed, publicFeed and groupFeed differ only in path; each takes just a
     * paging key and returns a BaseFeedResponse.
     */
    @GET("/posts/following_feed.json")
    void followingFeed(@Query("paging_key") String pagingKey,
                       Callback<BaseFeedResponse> callback);

    @GET("/posts/my_feed.json")
    void myFeed(@Query("paging_key") String pagingKey,
                Callback<BaseFeedResponse> callback);

    @GET("/posts/public_feed.json")
    void publicFeed(@Query("paging_key") String pagingKey,
                Callback<BaseFeedResponse> callback);

    @GET("/posts/group_feed.json")
    void groupFeed(@Query("paging_key") String pagingKey,
                   Callback<BaseFeedResponse> callback);

    /**
     * notificationId is a String query value here, while posts sends it as a Long part; the reply
     * type is shared with localFeed.
     */
    @GET("/posts/feed.json")
    void homeFeed(@Query("notification_id") String notificationId,
                  @Query("paging_key") String pagingKey,
                  Callback<HomeFeedResponse> callback);

    /**
     * postId replaces {post_id}, so postId "17" requests /posts/17/nearby.json.
     */
    @GET("/posts/{post_id}/nearby.json")
    void nearbyFeed(@Path("post_id") String postId,
                    @Query("paging_key") String pagingKey,
                    Callback<NearbyFeedResponse> callback);

    /**
     * user_id is a String query value and the reply is a single post.
     */
    @GET("/posts/latest.json")
    void getLatestPost(@Query("user_id") String userId,
                       Callback<HomeFeedItem> callback);

    /**
     * isPrivate is always added to the query as true or false.
     */
    @GET("/posts/{post_id}.json")
    void getPostById(@Path("post_id") String postId,
                     @Query("is_private") boolean isPrivate,
                     Callback<HomeFeedItem> callback);

    /**
     * OneMinAuthHelper.updateNotificationToken calls this and records the token locally only after
     * success.
     */
    @FormUrlEncoded
    @PUT("/users/notification_token.json")
    void updateNotificationToken(@Field("token") String token, Callback<Void> updateNotificationCallback);

    /**
     * All ids are sent under the single query key digits_ids[].
     */
    @GET("/users/contacts.json")
    void getContactsForDigitIds(@Query("digits_ids[]") List<String> digitIds,
                                Callback<ContactResponse> contactsResponseCallback);

    /**
     * A multipart request with two string parts and no reply body.
     */
    @Multipart
    @POST("/users/digits.json")
    void updateDigitsInfo(@Part("digits_id") String digitsId,
                          @Part("phone") String phoneNumber,
                          Callback<Void> savedCallback);

    /**
     * getMute reads the mute state of a post; toggleMute sends a PUT with no body or fields and
     * returns the state reported after the call.
     */
    @GET("/posts/{post_id}/mute.json")
    void getMute(@Path("post_id") String postId, Callback<MuteState> muteCallback);

    @PUT("/posts/{post_id}/mute.json")
    void toggleMute(@Path("post_id") String postId, Callback<MuteState> muteCallback);

    /**
     * A PUT with no body; OneMinAuthHelper.sendNotificationAckIfNecessary calls it and clears its
     * likeNotificationAckNeeded flag on success.
     */
    @PUT("/users/notification_ack.json")
    void notificationAck(Callback<Void> callback);

    /**
     * acceptPush is sent as the form text true or false.
     */
    @FormUrlEncoded
    @PUT("/users/accept_push.json")
    void updateAcceptPushSettings(@Field("accept_push") boolean acceptPush, Callback<Void> callback);

    /**
     * userId is a numeric path segment and following a query parameter; getFollowing reads the
     * same path with GET.
     */
    @PUT("/follow/{user_id}.json")
    void updateFollowing(@Path("user_id") long userId,
                         @Query("following") boolean following,
                         Callback<FollowingState> callback);

    @GET("/follow/{user_id}.json")
    void getFollowing(@Path("user_id") long userId, Callback<FollowingState> callback);

    /**
     * getFollowingUsers reads /users/followers.json and getMyFollowers reads
     * /users/not_following.json; both parse into FollowersResponse.
     */
    @GET("/users/followers.json")
    void getFollowingUsers(Callback<FollowersResponse> callback);

    @GET("/users/not_following.json")
    void getMyFollowers(Callback<FollowersResponse> callback);

    @GET("/users/my_contacts.json")
    void getMyContacts(Callback<ContactsStateResponse> callback);

    /**
     * contacts is sent as the raw request body with the content type the TypedInput reports; both
     * this and getMyContacts reply with ContactsStateResponse.
     */
    @POST("/users/upload_contacts.json")
    void uploadContacts(@Body TypedInput contacts, Callback<ContactsStateResponse> contactsCallback);

    /**
     * The reply holds a single link string.
     */
    @GET("/referral.json")
    void getReferralLink(Callback<Referral> callback);

    /**
     * enabled is an int, not a boolean, so callers pass a number for the setting named by type.
     */
    @FormUrlEncoded
    @PUT("/users/notification_settings.json")
    void updateNotificationSettings(@Field("type") String type,
                                    @Field("enabled") int value,
                                    Callback<Void> callback);

    @GET("/users/notifications/request.json")
    void getPhotoRequests(Callback<List<PhotoRequest>> callback);

    /**
     * The reply carries its own pagingKey field next to the list of notifications.
     */
    @GET("/users/notifications.json")
    void getNotifications(@Query("paging_key") String pagingKey, Callback<UserNotificationsResponse> callback);

    /**
     * Sends the pass field with an English title and message; expire_sec is a whole number of
     * seconds.
     */
    @FormUrlEncoded
    @POST("/notifications.json")
    void sendNotificationToAllUsers(@Field("pass") String password,
                                    @Field("title_en") String titleInEnglish,
                                    @Field("message_en") String messageInEnglish,
                                    @Field("expire_sec") int expiresInSecs,
                                    Callback<Void> callback);

    @FormUrlEncoded
    @POST("/notifications/push.json")
    void sendPushToUser(@Field("handle") String handle, Callback<Void> callback);

    /**
     * A DELETE on the post's own path, with no reply body.
     */
    @DELETE("/posts/{post_id}.json")
    void deletePost(@Path("post_id") String postId, Callback<Void> deleteCallback);

    /**
     * version is the client's integer version, the same kind of value register sends.
     */
    @FormUrlEncoded
    @PUT("/users/version.json")
    void updateClientVersion(@Field("version") int version, Callback<Void> updateVersionCallback);

    /**
     * The reply holds a single phone string.
     */
    @FormUrlEncoded
    @PUT("/users/phone.json")
    void updatePhoneNumber(@Field("phone") String phoneNumber, Callback<UpdatePhoneNumberResponse> callback);

    /**
     * Latitude and longitude are boxed Doubles here, so they can be null.
     */
    @GET("/recommendation.json")
    void getRecommendation(@Query("latitude") Double latitude, @Query("longitude") Double longitude, Callback<RecommendationResponse> callback);

    /**
     * Replies with the same HandleResponse type as signup.
     */
    @FormUrlEncoded
    @PUT("/users/handle.json")
    void updateHandle(@Field("handle") String handle, Callback<HandleResponse> callback);

    @GET("/likes.json")
    void getObtainedLikes(Callback<LikeTotal> callback);

    @FormUrlEncoded
    @POST("/users/referred.json")
    void postReferred(@Field("existing_user") String existingUser, Callback<Void> callback);

    /**
     * Replies with a VerifyPhoneResponse whose long id has the same type confirmPhonePin sends
     * beside the pin.
     */
    @FormUrlEncoded
    @POST("/users/verify.json")
    void verifyPhoneNumber(@Field("phone") String phoneNumber, Callback<VerifyPhoneResponse> callback);

    @FormUrlEncoded
    @POST("/users/confirm_pin.json")
    void confirmPhonePin(@Field("pin") String pin, @Field("id") long id, Callback<ConfirmPinResponse> callBack);

    /**
     * A POST with no body or fields and no reply body.
     */
    @POST("/posts/{post_id}/spam_report.json")
    void spamReport(@Path("post_id") String postId, Callback<Void> spamReportCallback);

    /**
     * This path has no .json suffix; user_id and subscribe go as form fields.
     */
    @FormUrlEncoded
    @POST("/subscriptions")
    void subscribe(@Field("user_id") long userId, @Field("subscribe") boolean subscribe, Callback<SubscriptionResponse> callback);

    /**
     * The reply's sent flag is parsed into SendTextMessageResponse.
     */
    @FormUrlEncoded
    @POST("/users/text.json")
    void sendTextMessage(@Field("phone_number") String phoneNumber, @Field("text") String message, Callback<SendTextMessageResponse> callback);
}
