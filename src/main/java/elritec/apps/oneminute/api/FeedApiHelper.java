/*
 * Starts feed requests through the OneMinApis handler and reports each outcome on the default
 * EventBus as a feed-specific loaded event carrying either the response or the RetrofitError.
 * Before sending, most requests store their start time in shared preferences under a per-feed key.
 * The success callback compares the stored value with the time it captured, and drops the reply if
 * a newer request of the same kind has overwritten it, so only the latest reply reaches
 * subscribers. Failures are posted without that check, and the nearby feed skips the timestamps
 * entirely.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.events.FollowingFeedLoadedEvent;
import elritec.apps.oneminute.events.GroupFeedLoadedEvent;
import elritec.apps.oneminute.events.HomeFeedLoadedEvent;
import elritec.apps.oneminute.events.MyFeedLoadedEvent;
import elritec.apps.oneminute.events.NearbyFeedLoadedEvent;
import elritec.apps.oneminute.events.PublicFeedLoadedEvent;
import elritec.apps.oneminute.util.Preferences;

/**
 * Helper class to fetch the base feed and related data.
 */
public class FeedApiHelper {

    private OneMinApis apiHandler;
    private Context context;

    /**
     * Builds the API handler once; the context is kept for the preference reads and writes that
     * each request makes.
     */
    public FeedApiHelper(Context context) {
        this.context = context;
        apiHandler = OneMinApisUtil.getApisHandler(context);
    }

    public void fetchLatestFeed() {
        fetchFeed(null);
    }

    public void fetchFeed(@Nullable String pagingKey) {
        fetchHomeOrLocalFeed(true, null, pagingKey);
    }

    /**
     * location must not be null, because the local branch reads its latitude and longitude.
     */
    public void fetchLatestLocalFeed(Location location) {
        fetchLocalFeed(location, null);
    }

    public void fetchLocalFeed(Location location, @Nullable String pagingKey) {
        fetchHomeOrLocalFeed(false, location, pagingKey);
    }

    public void fetchPublicFeed(@Nullable final String pagingKey) {
        // The request time works as an id: success posts only while this value is still the one
        // stored, so a later fetchPublicFeed call supersedes this one; two calls in the same
        // millisecond share the value and both pass.
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastPublicFeedRequest", currentTimeMillis).apply();
        // A null paging key marks the first page, and this flag is carried in the event so
        // subscribers can tell the first page from later ones.
        final boolean isFirstPage = pagingKey == null;
        Callback<BaseFeedResponse> callback = new Callback<BaseFeedResponse>() {
            @Override
            public void success(final BaseFeedResponse publicFeedResponse, Response response) {
                long lastRequest = Preferences.getSharedPreferences(context).getLong("lastPublicFeedRequest", -1);
                // Example: calls at 1000 and 1200 store 1000, then 1200; when the reply to 1000
                // arrives it reads 1200 and is dropped, and only the reply to 1200 is posted.
                if(currentTimeMillis == lastRequest) {
                    EventBus.getDefault().post(new PublicFeedLoadedEvent(isFirstPage, publicFeedResponse, null));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failures skip the timestamp check and are posted even for a request that a newer
                // one has superseded.
                EventBus.getDefault().post(new PublicFeedLoadedEvent(isFirstPage, null, retrofitError));
            }
        };
        apiHandler.publicFeed(pagingKey, callback);
    }

    /**
     * Uses its own key, so following and public requests never supersede each other.
     */
    public void fetchFollowingFeed(@Nullable final String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastFollowingFeedRequest", currentTimeMillis).apply();
        final boolean isFirstPage = pagingKey == null;
        Callback<BaseFeedResponse> callback = new Callback<BaseFeedResponse>() {
            @Override
            public void success(final BaseFeedResponse followingFeedResponse, Response response) {
                long lastRequest = Preferences.getSharedPreferences(context).getLong("lastFollowingFeedRequest", -1);
                if(currentTimeMillis == lastRequest) {
                    EventBus.getDefault().post(new FollowingFeedLoadedEvent(isFirstPage, followingFeedResponse, null));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventBus.getDefault().post(new FollowingFeedLoadedEvent(isFirstPage, null, retrofitError));
            }
        };
        apiHandler.followingFeed(pagingKey, callback);
    }

    /**
     * Home and local requests write the same key and post the same HomeFeedLoadedEvent, so a local
     * request supersedes a pending home request and the reverse.
     */
    private void fetchHomeOrLocalFeed(final boolean isHomeFeed, final Location location, @Nullable String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastHomeFeedRequest", currentTimeMillis).commit();
        final boolean isFirstPage = pagingKey == null;
        Callback<HomeFeedResponse> callback = new Callback<HomeFeedResponse>() {
            @Override
            public void success(final HomeFeedResponse homeFeedResponse, Response response) {
                long lastRequest = Preferences.getSharedPreferences(context).getLong("lastHomeFeedRequest", -1);
                if(currentTimeMillis == lastRequest) {
                    // Only the reply that passes the check records the notification id and time,
                    // and it does so before the event is posted.
                    if(homeFeedResponse.notification != null) {
                        Preferences.getSharedPreferencesEditor(context)
                                .putLong("lastNotificationId", homeFeedResponse.notification.id)
                                .putLong("lastNotificationMillis", homeFeedResponse.notification.timeMillis)
                                .commit();
                    }

                    EventBus.getDefault().post(new HomeFeedLoadedEvent(isFirstPage, homeFeedResponse, null));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventBus.getDefault().post(new HomeFeedLoadedEvent(isFirstPage, null, retrofitError));
            }
        };
        if (isHomeFeed) {
            apiHandler.homeFeed(null, pagingKey, callback);
        } else {
            // location is dereferenced only here, so it may be null on the home branch but not on
            // the local one.
            apiHandler.localFeed(location.getLatitude(), location.getLongitude(), pagingKey, callback);
        }
    }

    public void requestMyFeed() {
        requestMyFeed(null);
    }

    /**
     * MyFeedLoadedEvent carries no first-page flag, so subscribers cannot tell from the event
     * which page arrived.
     */
    public void requestMyFeed(String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastMyFeedRequest", currentTimeMillis).commit();
        apiHandler.myFeed(pagingKey, new Callback<BaseFeedResponse>() {
            @Override
            public void success(final BaseFeedResponse feedResponse, Response response) {
                long lastRequest = Preferences.getSharedPreferences(context).getLong("lastMyFeedRequest", -1);
                if(currentTimeMillis == lastRequest) {
                    EventBus.getDefault().post(new MyFeedLoadedEvent(feedResponse, null));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventBus.getDefault().post(new MyFeedLoadedEvent(null, retrofitError));
            }
        });
    }

    /**
     * Same superseding scheme as requestMyFeed, with its own key and no first-page flag.
     */
    public void requestGroupFeed(String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(context).putLong("lastGroupFeedRequest", currentTimeMillis).commit();
        apiHandler.groupFeed(pagingKey, new Callback<BaseFeedResponse>() {
            @Override
            public void success(final BaseFeedResponse feedResponse, Response response) {
                long lastRequest = Preferences.getSharedPreferences(context).getLong("lastGroupFeedRequest", -1);
                if(currentTimeMillis == lastRequest) {
                    EventBus.getDefault().post(new GroupFeedLoadedEvent(feedResponse, null));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventBus.getDefault().post(new GroupFeedLoadedEvent(null, retrofitError));
            }
        });
    }

    public void requestNearbyFeed(String postId) {
        requestNearbyFeed(postId, null);
    }

    /**
     * No timestamp is stored, so every reply is posted, including replies to requests a later call
     * has superseded.
     */
    public void requestNearbyFeed(String postId, @Nullable String pagingKey) {
        apiHandler.nearbyFeed(postId, pagingKey, new Callback<NearbyFeedResponse>() {
            @Override
            public void success(NearbyFeedResponse feedResponse, Response response) {
                EventBus.getDefault().post(new NearbyFeedLoadedEvent(feedResponse, null));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventBus.getDefault().post(new NearbyFeedLoadedEvent(null, retrofitError));
            }
        });
    }

}
