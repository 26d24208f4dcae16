/*
 * Stores and reads users matched from the contact list in the users_on_contacts table, matched by
 * user id. The open helper builds the table in two steps: the three-column creation statement,
 * then the statement that adds name_on_contact, so the second must run after the first.
 * upsertEntry counts rows for an id before it chooses update or insert, readUsers maps every row
 * into a UserOnContact sorted by handle, and delete removes rows by id. All methods take an open
 * database handle from the caller and never close it.
 */
package elritec.apps.oneminute.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersOnContacts {

    private static final String TABLE_NAME = "users_on_contacts";
    private static final String USER_ID = "user_id";
    private static final String PHONE = "phone";
    private static final String HANDLE = "handle";
    private static final String NAME_ON_CONTACT = "name_on_contact";

    /**
     * Leaves out name_on_contact, which addNameOnContactColumnSql adds afterwards; running that
     * ALTER on a table that already has the column fails in SQLite with a duplicate column error.
     */
    static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + USER_ID + " TEXT,"
                + PHONE + " TEXT,"
                + HANDLE + " TEXT"
                + ");";
    }

    static String addNameOnContactColumnSql() {
        return "ALTER TABLE " + TABLE_NAME
                + " ADD " + NAME_ON_CONTACT + " TEXT;";
    }

    /**
     * Returns true only when a new row was inserted and false when existing rows were updated. A
     * null nameOnContact is stored as NULL, which overwrites any earlier name on update.
     */
    public static boolean upsertEntry(SQLiteDatabase dbHandle, String userId, String phone,
            String handle, @Nullable String nameOnContact) {
        boolean newEntryInserted = false;
        ContentValues cv = new ContentValues();
        cv.put(USER_ID, userId);
        cv.put(PHONE, phone);
        cv.put(HANDLE, handle);
        cv.put(NAME_ON_CONTACT, nameOnContact);
        String[] whereArgs = new String[] { userId };
        String where = USER_ID + "==?";
        // Any count above zero takes the update branch, and the update hits every row with that
        // user_id, so two rows for one id both get the new values.
        if (DatabaseUtils.queryNumEntries(dbHandle, TABLE_NAME, where, whereArgs) > 0) {
            // Update entry in table.
            dbHandle.update(TABLE_NAME, cv, where, whereArgs);
        } else {
            // Create entry in table.
            dbHandle.insert(TABLE_NAME, null, cv);
            newEntryInserted = true;
        }
        return newEntryInserted;
    }

    public static List<UserOnContact> readUsers(SQLiteDatabase dbHandle) {
        List<UserOnContact> users = null;
        // Null columns select every column, and the last argument orders rows by handle, so
        // readUsers returns users sorted by handle.
        Cursor cursor = dbHandle.query(TABLE_NAME, null, null, null, null, null, HANDLE);
        // An empty table yields an immutable empty list, while a non-empty one yields an
        // ArrayList, so callers can't rely on adding to the result.
        if (cursor.getCount() <= 0) {
            users = Collections.emptyList();
        } else {
            users = new ArrayList<>();
            // Indexes are looked up once and reused for every row; name_on_contact is found
            // because both the creation and upgrade paths add it.
            int userIdIdx = cursor.getColumnIndex(USER_ID);
            int phoneIdx = cursor.getColumnIndex(PHONE);
            int handleIdx = cursor.getColumnIndex(HANDLE);
            int nameOnContactIdx = cursor.getColumnIndex(NAME_ON_CONTACT);
            while (cursor.moveToNext()) {
                UserOnContact user = new UserOnContact(
                        cursor.getString(userIdIdx),
                        cursor.getString(phoneIdx),
                        cursor.getString(handleIdx),
                        cursor.getString(nameOnContactIdx));
                users.add(user);
            }
        }
        cursor.close();
        return users;
    }

    /**
     * Deletes every row whose user_id equals userId; when no row matches, nothing changes and no
     * error is raised.
     */
    public static void delete(SQLiteDatabase dbHandle, String userId) {
        dbHandle.delete(TABLE_NAME, USER_ID + "==?", new String[] { userId });
    }

    public static class UserOnContact {

        private final String id;
        private final String phoneNumber;
        private final String handle;
        private final String nameOnContact;
        /**
         * Not a table column: readUsers never sets it, so every user it returns starts as not
         * followed until setFollowed is called.
         */
        private boolean followed;

        public UserOnContact(String id, String phoneNumber, String handle,
                @Nullable String nameOnContact) {
            this.id = id;
            this.phoneNumber = phoneNumber;
            this.handle = handle;
            this.nameOnContact = nameOnContact;
        }

        public String getId() {
            return id;
        }

        public String getHandle() {
            return handle;
        }

        public String getNameOnContact() {
            return nameOnContact;
        }

        public boolean isFollowed() {
            return followed;
        }

        public void setFollowed(boolean followed) {
            this.followed = followed;
        }
    }
}
