/*
 * Stores notification schedules locally as Sugar ORM rows keyed by the server notification id.
 * Each row holds a start time and an expiry time in epoch milliseconds, plus a clicked flag.
 * updateNotifications upserts server Notification objects and keeps the clicked flag of rows that
 * already exist. The static queries pick the next, the ongoing or the most recently expired
 * notification relative to the current clock.
 */
package elritec.apps.oneminute.model.notification;

import android.support.annotation.Nullable;

import com.orm.SugarRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DbNotification extends SugarRecord {
    private static final String TAG = DbNotification.class.getSimpleName();
    public long startDate;
    public long expireDate;
    public boolean isClicked;

    public DbNotification() {
    }

    public DbNotification(long id, long startDate, long expireDate) {
        this.setId(id);
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.isClicked = false;
    }

    @Nullable
    public static DbNotification getNextNotification() {
        // Smallest start_date later than now, limited to one row; null when nothing starts in the
        // future.
        List<DbNotification> items = DbNotification.find(DbNotification.class,
                "start_date > ?",
                new String[]{Long.toString(System.currentTimeMillis())},
                null, "start_date ASC", "1");
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    @Nullable
    public static DbNotification getOngoingNotification() {
        // Started, not clicked, and expire_date at or after now. An expiry exactly equal to now
        // still matches here, while isOngoing() below excludes it.
        List<DbNotification> items = DbNotification.find(DbNotification.class,
                "start_date <= ? and expire_date >= ? and not is_clicked",
                new String[]{Long.toString(System.currentTimeMillis()), Long.toString(System.currentTimeMillis())},
                null, "start_date ASC", "1");
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    @Nullable
    public static DbNotification getPreviousNotification() {
        // Latest expiry before now, whether clicked or not.
        List<DbNotification> items = DbNotification.find(DbNotification.class,
                "expire_date < ?",
                new String[]{Long.toString(System.currentTimeMillis())},
                null, "expire_date DESC", "1");
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    public static void setClicked(long id) {
        DbNotification item = DbNotification.findById(DbNotification.class, id);
        if (item != null) {
            item.isClicked = true;
            item.save();
        }
    }

    public boolean isOngoing() {
        // At expireDate == now this returns false, and isExpired also returns false, so that
        // instant counts as neither.
        return startDate <= System.currentTimeMillis() && expireDate > System.currentTimeMillis();
    }

    public static DbNotification getNotification(long id) {
        return DbNotification.findById(DbNotification.class, id);
    }

    public static void updateNotifications(List<Notification> items) {
        // Null or empty input does nothing, and rows whose ids are absent from the list are never
        // deleted.
        if (items == null || items.size() == 0) {
            return;
        }

        for (Notification notification : items) {
            DbNotification n = getNotification(notification.getId());
            if (n == null) {
                // An unknown id is inserted with clicked false. For a known id only the dates
                // change, so a clicked row stays clicked. A start date that failed to parse
                // arrives as -1.
                DbNotification newN = new DbNotification(notification.getId(), notification.getDate(), notification.getExpireTime());
                newN.save();
            } else {
                n.update(notification.getDate(), notification.getExpireTime());
                n.save();
            }
        }
    }

    private void update(long startDate, long expireDate) {
        this.startDate = startDate;
        this.expireDate = expireDate;
    }

    @Override
    public String toString() {
        // Uses the device's default locale and format, so the output differs between devices.
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        String s = TAG + " {";
        s += "id: " + getId();
        s += ", startDate: " + df.format(new Date(startDate));
        s += ", expireDate: " + df.format(new Date(expireDate));
        s += ", isClicked: " + isClicked;
        s += ", isOngoing: " + isOngoing();
        return s + "}";
    }

    public boolean isExpired() {
        return expireDate < System.currentTimeMillis();
    }
}
