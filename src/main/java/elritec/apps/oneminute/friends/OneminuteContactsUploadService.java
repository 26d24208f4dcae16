package elritec.apps.oneminute.friends;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import elritec.apps.oneminute.api.ContactsStateResponse;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.onboarding.ContactsUploadedReceiver;
import elritec.apps.oneminute.util.Logger;

/**
 * Reads the names and phone numbers of the device contacts on a worker thread and uploads them
 * as JSON {"contacts":[{"first_name","last_name","phone_number"}]}. The outcome goes to
 * ContactsUploadedReceiver as UPLOAD_COMPLETE or UPLOAD_FAILED (which retries). The service stops
 * itself once the upload is sent; the answer arrives on the main thread.
 */
public class OneminuteContactsUploadService extends IntentService {
    private static final String ACTION_UPLOAD_COMPLETE = "elritec.apps.oneminute.UPLOAD_COMPLETE";
    private static final String ACTION_UPLOAD_FAILED = "elritec.apps.oneminute.UPLOAD_FAILED";

    public OneminuteContactsUploadService() {
        super("OneminuteContactsUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        ContactsStateResponse body = new ContactsStateResponse();
        body.contacts = readContacts();
        // Same naming as the API's Gson, so the fields go out as first_name, last_name and
        // phone_number; the null "users" list is left out.
        String json = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
                .toJson(body);
        OneMinApisUtil.getApisHandler(context).uploadContacts(
                new TypedByteArray("application/json", json.getBytes(Charset.forName("UTF-8"))),
                new Callback<ContactsStateResponse>() {
                    @Override
                    public void success(ContactsStateResponse contactsStateResponse, Response response) {
                        sendResult(context, ACTION_UPLOAD_COMPLETE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error("failed to upload contacts", error);
                        sendResult(context, ACTION_UPLOAD_FAILED);
                    }
                });
    }

    private static void sendResult(Context context, String action) {
        context.sendBroadcast(new Intent(action).setClass(context, ContactsUploadedReceiver.class));
    }

    /**
     * One entry per phone number. The display name is split at its first space into first and
     * last name, so joining them with a space gives the name back.
     */
    private List<ContactsStateResponse.Candidate> readContacts() {
        List<ContactsStateResponse.Candidate> contacts = new ArrayList<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIdx);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String name = cursor.getString(nameIdx);
                name = name != null ? name.trim() : "";
                int space = name.indexOf(' ');
                ContactsStateResponse.Candidate contact = new ContactsStateResponse.Candidate();
                contact.firstName = space < 0 ? name : name.substring(0, space);
                contact.lastName = space < 0 ? "" : name.substring(space + 1).trim();
                contact.phoneNumber = number;
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
