/*
 * Builds dialogs for the onboarding screens; the factory returns a dialog that is created but not
 * shown, so the caller decides when to call show().
 */
package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import elritec.apps.oneminute.R;

/**
 * Package-private, so only classes in the onboarding package can use these dialogs.
 */
class OnBoardingDialogs {

    /**
     * Shown when the anonymous registration fails. It cannot be dismissed; its button closes the
     * activity.
     */
    static Dialog errorQuitDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.registration_error_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create();
    }
}
