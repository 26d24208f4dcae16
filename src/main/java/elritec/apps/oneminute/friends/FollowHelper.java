/*
 * Follows a user through the API while an indeterminate progress dialog is shown. The optional
 * callback runs only after a successful response. A failure shows a generic error toast, writes a
 * log entry and dismisses the dialog, without running the callback.
 */
package elritec.apps.oneminute.friends;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.util.Logger;

public class FollowHelper {
    private final Context context;
    private final OneMinApis apiCaller;

    public FollowHelper(Context context) {
        this.context = context;
        apiCaller = OneMinApisUtil.getApisHandler(context);
    }

    /**
     * Always requests the followed state (true). A null callback is allowed.
     */
    public void follow(final long userId, final Runnable callback) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        apiCaller.updateFollowing(userId, true, new Callback<FollowingState>() {
            @Override
            public void success(FollowingState followingState, Response response) {
                progressDialog.dismiss();
                if (callback != null)
                    callback.run();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                Logger.error("error sending group push", error);
                progressDialog.dismiss();
            }
        });
    }
}
