/*
 * Opens the app's SQLite database and builds its schema from SQL that UsersOnContacts and
 * PostNotifications supply. A fresh install runs the same statements, in the same order, as the
 * upgrade steps, so new and upgraded databases end up with the same tables and columns.
 */
package elritec.apps.oneminute.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OneminSqliteOpenHelper extends SQLiteOpenHelper {

    private static final String NAME = "oneminute.db";
    private static final int VERSION = 3;

    public OneminSqliteOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(UsersOnContacts.createTableSql());
        // Adding name_on_contact column
        sqLiteDatabase.execSQL(UsersOnContacts.addNameOnContactColumnSql());
        sqLiteDatabase.execSQL(PostNotifications.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Steps are keyed on the version that lacked them: a database at version 1 runs both steps
        // below in turn, and one at version 2 runs only the second.
        if (oldVersion < 2) {
            // Adding name_on_contact column
            sqLiteDatabase.execSQL(UsersOnContacts.addNameOnContactColumnSql());
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(PostNotifications.createTableSql());
        }
    }
}
