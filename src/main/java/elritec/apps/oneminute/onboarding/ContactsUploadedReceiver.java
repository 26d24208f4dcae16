/*
 * Handles the end of a contact upload. On the completion action it resets the retry count and
 * starts the contact match service; any other action counts as a failed upload and restarts the
 * upload service, up to five retries counted in preferences.
 */
package elritec.apps.oneminute.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import elritec.apps.oneminute.friends.OneminuteContactsUploadService;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class ContactsUploadedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("elritec.apps.oneminute.UPLOAD_COMPLETE".equals(intent.getAction())) {
            Logger.debug("contact upload completed");
            // Start fetching user contact matches
            SharedPreferences.Editor spEditor = Preferences.getSharedPreferencesEditor(context);
            spEditor.putInt("contactUploadRetryCount", 0).apply();
            context.startService(new Intent(context, FindContactMatchService.class));
        } else {
            int currentRetryCount = Preferences.getInt(context, "contactUploadRetryCount", 0);
            // The count runs from 0 to 4 while retrying. For example, at 4 it retries and stores
            // 5, and the next failure gives up.
            if (currentRetryCount < 5) {
                Logger.error("Failed to upload contact list. Retry uploading...");
                context.startService(new Intent(context, OneminuteContactsUploadService.class));

                SharedPreferences.Editor spEditor = Preferences.getSharedPreferencesEditor(context);
                spEditor.putInt("contactUploadRetryCount", currentRetryCount + 1).apply();
            } else {
                // Give up and proceed. There's nothing we can do.
                Logger.error("Failed to upload contact list. Give up...");
            }
        }
    }
}
