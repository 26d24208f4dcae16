/*
 * Reports a subscribe or unsubscribe result for a user given by numeric id, together with whatever
 * Retrofit error was passed in, which may be null.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

public class SubscriptionEvent {
    private long userId;
    private boolean isSubscribe;
    private RetrofitError error;

    public SubscriptionEvent(long userId, boolean isSubscribe, RetrofitError error) {
        this.userId = userId;
        this.isSubscribe = isSubscribe;
        this.error = error;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isSubscribed() {
        return isSubscribe;
    }

    public RetrofitError getError() {
        return error;
    }
}
