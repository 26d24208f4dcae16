/*
 * Holds the event names passed to Amplitude.logEvent, grouped by the part of the app they
 * describe. The string value, not the constant's name, is what analytics records, so editing a
 * value starts a new event name and splits its history from the old one.
 */
package elritec.apps.oneminute.analytics;

public class AmplitudeEvents {
    /**
     * AmplitudeUtils uses this as a prefix and appends the error text directly, so the logged name
     * varies with each error.
     */
    public final static String UNKNOWN_ERROR ="Unknown error";

    // introduction
    public final static String INTRO_TOUR_STARTED = "Intro tour started";

    // posting
    public final static String TAKE_A_PHOTO = "Take a photo";
    /**
     * Kept apart from TAKE_A_PHOTO so that capturing a photo and actually posting it are counted
     * as separate steps.
     */
    public final static String POST_PHOTO = "Post photo";

    // actions
    public final static String POST_LIKED = "Post liked";
    public final static String POST_COMMENT = "Post comment";

    // views
    public final static String OPEN_DIRECT_VIEW = "Open direct view";
    public final static String OPEN_MAIN_VIEW = "Open main view";
    /**
     * These two record which feed tab was chosen from the main view.
     */
    public final static String CLICK_NEARBY_IN_MAIN = "Click nearby in main";
    public final static String CLICK_WORLD_IN_MAIN = "Click world in main";

    /**
     * The recorded value names a friend-joined dialog, though the constant reads as a view.
     */
    public final static String OPEN_CONGRATS_VIEW = "Open congrats your friend joined dialog";
    public final static String OPEN_INBOX_VIEW = "Open inbox view";
    /**
     * The value is written as one word, "my1minuteview", unlike the spaced style of the other
     * names.
     */
    public final static String OPEN_MY_POST_VIEW = "Open my1minuteview";
    public final static String OPEN_DETAILS_VIEW = "Open details view";
    public final static String OPEN_SETTINGS = "Open settings view";
    public final static String OPEN_NEARBY_FEED_VIEW = "Open nearbyFeed view";
    public final static String OPEN_HOME_VIEW = "Open home view";
    public final static String CLICK_WORLD_BUTTON_FROM_HOME = "Click world button from home";
    public final static String CLICK_ADD_FRIEND_BUTTON_FROM_HOME = "Click add friend button from home";
    /**
     * The value says "list" while the constant says FEED; queries must use the value.
     */
    public final static String OPEN_RECOMMENDED_USER_FEED = "Open recommended user list";
    public final static String FOLLOW_FROM_RECOMMENDATION_FEED = "Follow from recommendation feed";
    public final static String UNFOLLOW_FROM_RECOMMENDATION_FEED = "Unfollow from recommendation feed";
    public final static String FOLLOW_FROM_DETAILS_VIEW = "Follow from details view";
    public final static String UNFOLLOW_FROM_DETAILS_VIEW = "Unfollow from details view";
    /**
     * The three share-button events differ only in the screen named at the end of the value.
     */
    public final static String CLICK_SHARE_BUTTON_FROM_MAIN = "Click share button from main";
    public final static String CLICK_SHARE_BUTTON_FROM_NEARBY = "Click share button from nearby feed";
    public final static String CLICK_SHARE_BUTTON_FROM_DETAILS = "Click share button from details";

    // notification
    public final static String OPEN_NOTIFICATIONS = "Open notification";
    public final static String RECEIVE_POST_NOTIFICATION = "Receive post notification";
    /**
     * Only the expired case carries a qualifier in its value; the in-time event records the plain
     * name.
     */
    public final static String OPEN_POST_NOTIFICATION_IN_TIME = "Open post notification";
    public final static String OPEN_POST_NOTIFICATION_EXPIRED = "Open post notification (expired)";
    /**
     * Distinct from OPEN_CAMERA_ONBOARDING below, so camera opens from a notification and from
     * onboarding are counted separately.
     */
    public final static String OPEN_CAMERA = "Open camera from notification";
    public final static String CANCEL_POST_NOTIFICATION = "Cancel post notification";

    // onboarding
    public final static String OPEN_CAMERA_ONBOARDING = "Open camera for onboarding";

    // about
    public final static String OPEN_LICENSES = "Open oss licenses";
    public final static String OPEN_PRIVACY =  "Open privacy policy";
    public final static String OPEN_TERMS = "Open terms of use";
}
