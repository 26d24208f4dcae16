package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Registers for GCM when no registration id is stored under "registrationId" in shared
 * preferences.
 */
public class GcmRegistrationHelper {

    /**
     * Request code for the Play Services error dialog; its result comes back to the Activity under
     * this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final Context context;

    public GcmRegistrationHelper(Context context) {
        this.context = context;
    }

    /**
     * Registration starts only when Play Services is usable and no id is stored. Otherwise nothing
     * is fetched.
     */
    public void registerGcmIfNecessary() {
        if (checkPlayServices()) {
            String regid = getGcmRegistrationId(context);
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Logger.error("No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The error dialog needs an Activity. With any other context, the user-recoverable
                // case shows nothing here.
                if (context instanceof Activity) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Logger.error("This device is not supported.");
                showNotSupportedDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * If result is empty, the registration ID is not found. Does not trigger a fetch
     * operation.
     */
    String getGcmRegistrationId(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        String registrationId = prefs.getString("registrationId", "");
        // A missing key and an empty stored value both come back as "".
        if (registrationId.isEmpty()) {
            Logger.info("Registration not found.");
            return "";
        }
        return registrationId;
    }

    public void clearStoredGcmInfo() {
        // commit writes synchronously, so the removal is in place before registerGcmIfNecessary
        // reads the id right after a login.
        Preferences.getSharedPreferencesEditor(context).remove("registrationId").commit();
    }

    /**
     * Fetches a GCM token asynchronously and sends it to the server,
     * updating it in the user's record.
     */
    private void registerInBackground() {
        // The token fetch blocks on the network, so it runs off the main thread. Only IOException
        // is caught, and success posts no event from here.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String senderId = "YOUR_GCM_SENDER_ID"; /* Project Number */
                    InstanceID instanceID = InstanceID.getInstance(context);
                    String registrationId = instanceID.getToken(senderId, "GCM", null);

                    // Update user's token.
                    OneMinAuthHelper helper = new OneMinAuthHelper(context);
                    helper.updateNotificationToken(registrationId);
                } catch (IOException ex) {
                    Logger.warn("Notification registration error " + ex);
                    EventBus.getDefault().post(new GcmRegistrationEvent(false));
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Sorry, your device is not supported. Please contact help@mail.example for assistance.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With an Activity context, OK closes the host screen; with any other context it
                // only dismisses the dialog.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.show();
    }
}
