/*
 * Uploads the user's stored phone number to the app's backend once. mayUploadInfo checks two
 * preference keys and, when a number exists but has not been sent, posts it through the Retrofit
 * API handler. The sent flag is written only in the success callback, so a failed or unfinished
 * upload is tried again on the next call.
 */
package elritec.apps.oneminute.util;

import android.content.Context;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.UpdatePhoneNumberResponse;

public class PhoneNumberUploader {
    private final Context context;

    public PhoneNumberUploader(Context context) {
        this.context = context;
    }

    public void mayUploadInfo() {
        boolean alreadyUploaded = Preferences.getBoolean(context, "phoneNumberUploaded", false);
        // Checks that the key exists, not its value, so a stored empty string still counts as a
        // number.
        boolean deviceHasUserPhoneNumber = Preferences.getSharedPreferences(context).contains("userPhoneNumber");
        if (!alreadyUploaded && deviceHasUserPhoneNumber) {
            Logger.debug("start uploading phone number...");
            OneMinApisUtil.getApisHandler(context)
                    .updatePhoneNumber(Preferences.getString(context, "userPhoneNumber", ""), new Callback<UpdatePhoneNumberResponse>() {
                        @Override
                        public void success(UpdatePhoneNumberResponse updatePhoneNumberResponse, Response response) {
                            Preferences.getSharedPreferencesEditor(context)
                                    .putBoolean("phoneNumberUploaded", true)
                                    .apply();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.error("Failed to update phone number", error);
                        }
                    });
        }
    }
}
