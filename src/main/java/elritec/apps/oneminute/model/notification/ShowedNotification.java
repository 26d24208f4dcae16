/*
 * Keeps a Sugar ORM list of notification ids that have already been shown.
 */
package elritec.apps.oneminute.model.notification;

import com.orm.SugarRecord;

import java.util.List;

/**
 * One row per shown notification id. Showing the same id again replaces its row.
 */
public class ShowedNotification extends SugarRecord {
    private static final String TAG = ShowedNotification.class.getSimpleName();
    private long showedNotification;

    public static List<ShowedNotification> getShowedNotifications() {
        // Ordered by notification id, highest first, not by when each was shown.
        return listAll(ShowedNotification.class, "showed_notification DESC");
    }

    public static void show(Long id) {
        // Deletes any existing row for this id before saving, so repeated calls keep a single row.
        deleteAll(ShowedNotification.class, "showed_notification = ?", Long.toString(id));
        ShowedNotification n = new ShowedNotification();
        n.showedNotification = id;
        n.save();
    }

    public long getShowedId() {
        return showedNotification;
    }
}
