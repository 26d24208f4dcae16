/*
 * Logs an Amplitude event with a property holding the whole seconds since the last notification
 * arrived, using the arrival time kept in preferences.
 */
package elritec.apps.oneminute.analytics;

import android.content.Context;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

import elritec.apps.oneminute.util.Preferences;

public class AmplitudeUtils {
    private AmplitudeUtils() {}

    public static void trackTimeAfterNotificationArrived(Context context, String event) {
        long lastNotificationArrivedMillis = Preferences.getLong(context, "lastNotificationArrivedMillis", 0L);
        // A missing arrival time defaults to 0, giving seconds since the epoch. Integer division
        // truncates: arrival at 1,000,000 ms and now at 1,045,500 ms gives 45.
        long sec = (System.currentTimeMillis() - lastNotificationArrivedMillis) / 1000;

        JSONObject param = new JSONObject();
        try {
            param.put("secAfterNotification", sec);
        } catch (JSONException e) {
            // If the property cannot be built, an error event is logged in place of the requested
            // one, which is then skipped.
            Amplitude.logEvent(AmplitudeEvents.UNKNOWN_ERROR + "json parse error " + e);
            return;
        }

        Amplitude.logEvent(event, param);
    }
}
