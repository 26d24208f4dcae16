/*
 * Asks the server which of the user's contacts are matched, writes the usable matches into the
 * local UsersOnContacts table, and posts a FindContactMatchFinishedEvent that says whether any
 * upsert reported a new friend. The work runs in the network callback, which stops the service by
 * its own startId when done. ContactsUploadedReceiver starts this service after a contact upload
 * completes. On failure the callback only logs an error and posts no event.
 */
package elritec.apps.oneminute.onboarding;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.ContactsStateResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.datastore.OneminSqliteOpenHelper;
import elritec.apps.oneminute.datastore.UsersOnContacts;
import elritec.apps.oneminute.events.FindContactMatchFinishedEvent;
import elritec.apps.oneminute.friends.OneminuteContactsHelper;
import elritec.apps.oneminute.util.Logger;

/**
 * Service that fetches the server's matches for the user's contacts, stores them in the local
 * database, and posts an event telling whether a new friend was found.
 */
public class FindContactMatchService extends Service {

    /**
     * Looks up a device contact's display name by phone number when the server sends no name.
     */
    private OneminuteContactsHelper helper;

    public FindContactMatchService() {
        helper = new OneminuteContactsHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)  {
        OneMinApis apisHandler = OneMinApisUtil.getApisHandler(this);
        apisHandler.getMyContacts(new Callback<ContactsStateResponse>() {
            @Override
            public void success(ContactsStateResponse contactStateResponse, Response response) {
                boolean newFriendFound = false;
                // A null or empty user list skips the database and still posts an event with
                // newFriendFound false.
                if (contactStateResponse.users == null || contactStateResponse.users.isEmpty()) {
                    // Do nothing
                } else {
                    OneminSqliteOpenHelper sqliteOpenHelper = new OneminSqliteOpenHelper(FindContactMatchService.this);
                    SQLiteDatabase db = sqliteOpenHelper.getWritableDatabase();
                    for (ContactsStateResponse.Initiate matchedUser : contactStateResponse.users)  {
                        // Skip if handle or contact information is missing
                        if (TextUtils.isEmpty(matchedUser.handle) || (TextUtils.isEmpty(matchedUser.firstName) &&
                                TextUtils.isEmpty(matchedUser.lastName) && TextUtils.isEmpty(matchedUser.phoneNumber))) {
                            continue;
                        }

                        // Figure out a name for the contact.
                        String firstName = matchedUser.firstName;
                        String lastName = matchedUser.lastName;
                        String phoneNumber = matchedUser.phoneNumber;
                        String combinedName = null;
                        // With no name from the server, the name comes from the first device
                        // contact for the phone number. If no contact matches, combinedName stays
                        // null and the entry is skipped below.
                        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                            Cursor cursor = null;
                            try {
                                cursor = helper.getContactCursorForPhone(phoneNumber);
                                if (cursor.moveToFirst()) {
                                    combinedName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        } else {
                            // The parts are joined with one space only when both are present:
                            // "Ann" + "Lee" gives "Ann Lee", "Ann" + null gives "Ann", and null +
                            // "Lee" gives "Lee".
                            StringBuilder sb = new StringBuilder((matchedUser.firstName != null) ? matchedUser.firstName : "");
                            if (sb.length() > 0 && matchedUser.lastName != null && matchedUser.lastName.length() > 0) {
                                sb.append(' ');
                            }
                            sb.append((matchedUser.lastName != null) ? matchedUser.lastName : "");
                            combinedName = sb.toString();
                        }

                        // The upsert runs only for a non-empty name, and one true result is enough
                        // to report a new friend in the event.
                        if (!TextUtils.isEmpty(combinedName)
                                && UsersOnContacts.upsertEntry(db, String.valueOf(matchedUser.id), "", matchedUser.handle, combinedName)) {
                                newFriendFound = true;
                        }
                    }
                    sqliteOpenHelper.close();
                }
                FindContactMatchFinishedEvent finishedEvent = new FindContactMatchFinishedEvent();
                finishedEvent.setNewFriendFound(newFriendFound);
                EventBus.getDefault().post(finishedEvent);
                // Stopping by this startId leaves the service running if a newer start request has
                // arrived since.
                stopSelf(startId);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error("Failed get information for user's contacts", error);
                stopSelf(startId);
            }
        });
        // If the process is killed before stopSelf, the system restarts the service and redelivers
        // the intent, which runs the fetch again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
