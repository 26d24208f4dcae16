/*
 * Shows a confirmation dialog before following a user, naming the handle in the message. Only OK
 * triggers followHelper.follow with the given callback; cancel, back or tapping outside just
 * dismiss it.
 */
package elritec.apps.oneminute.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;

import elritec.apps.oneminute.R;

public class AddUserDialogs {

  public static void showAddUserDialog(Context context, final long userId, final String handle,
                                       final FollowHelper followHelper, final Runnable callback) {
    new AlertDialog.Builder(context)
        .setMessage(context.getString(R.string.follow_confirm_dialog_format, handle))
        .setPositiveButton(android.R.string.ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The callback goes to the helper, not run here, so it fires after the follow request
            // rather than on the button press.
            followHelper.follow(userId, callback);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(true)
        .show();
  }
}
