package elritec.apps.oneminute.friends;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import elritec.apps.oneminute.util.Logger;

/**
 * Looks up device contacts. It may be built in a Service's constructor, before the Service has a
 * base context, so the constructor only keeps the context and the resolver is taken per call.
 */
public class OneminuteContactsHelper {
    private final Context context;

    public OneminuteContactsHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the device contacts whose number matches phoneNumber, with a display_name column.
     * Never null: with no contacts provider or no READ_CONTACTS it returns an empty cursor. The
     * caller closes it.
     */
    public Cursor getContactCursorForPhone(String phoneNumber) {
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        } catch (SecurityException e) {
            Logger.error("cannot read contacts", e);
        }
        return cursor != null
                ? cursor
                : new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
    }
}
