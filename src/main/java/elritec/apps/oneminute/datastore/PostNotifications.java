/*
 * Defines the post_notifications table with four columns and builds the CREATE statement that the
 * open helper runs on a fresh install and when upgrading from a version below 3.
 */
package elritec.apps.oneminute.datastore;

public class PostNotifications {

    private static final String TABLE_NAME = "post_notifications";

    private static final String IS_GLOBAL = "is_global";
    private static final String RECEIVED_MILLIS = "received_millis";
    private static final String EXPIRE_MILLIS = "expire_millis";
    private static final String SENDER_HANDLE = "handle";


    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so running it on a database that already has the
     * table throws.
     */
    static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + IS_GLOBAL + " INTEGER,"
                + RECEIVED_MILLIS + " INTEGER,"
                + EXPIRE_MILLIS + " INTEGER,"
                + SENDER_HANDLE + " TEXT"
                + ");";
    }

}
