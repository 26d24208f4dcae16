/*
 * Gson-mapped notification from the server, holding an id, a start date as text and an expiry in
 * milliseconds. DbNotification.updateNotifications copies these values into local rows.
 */
package elritec.apps.oneminute.model.notification;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Notification {
    @SerializedName("date") private String date;
    @SerializedName("notification_id") private long notificationId;
    @SerializedName("expire_time_in_millis") private long expireTime;

    public long getExpireTime() {
        return expireTime;
    }

    public long getId() {
        return notificationId;
    }

    public long getDate() {
        if (date != null) {
            // Converts the text to epoch milliseconds. A null date, or one not matching this
            // pattern and zone, returns -1, and the parse error is only printed.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
            try {
                return df.parse(date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public Notification() {
    }

    public Notification(long id, long expiredTime) {
        this.notificationId = id;
        this.expireTime = expiredTime;
    }
}
