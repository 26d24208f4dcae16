package elritec.apps.oneminute.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import elritec.apps.oneminute.R;

/**
 * Dialogs for a newer version found by the UpdateDetector: a forced one that cannot be dismissed
 * and an optional one.
 */
public class AskForUpdateDialogs {

    public static void showForceUpdateDialog(final Activity activity, String newVersion) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(activity.getString(R.string.force_update_message, newVersion))
                .setCancelable(false)
                .setPositiveButton(R.string.update_button, new OpenStoreListener(activity))
                .show();
    }

    public static void showOptionalUpdateDialog(final Activity activity, String newVersion) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(activity.getString(R.string.optional_update_message, newVersion))
                .setPositiveButton(R.string.update_button, new OpenStoreListener(activity))
                .setNegativeButton(R.string.update_later_button, null)
                .show();
    }

    /**
     * Opens the app's store page and closes the activity, so the old version is left.
     */
    private static class OpenStoreListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        OpenStoreListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
            activity.finish();
        }
    }
}
