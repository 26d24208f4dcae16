/*
 * Reports whether the device has an active network that is connected or still connecting; having
 * no active network counts as unavailable.
 */
package elritec.apps.oneminute.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo == null ? false : networkInfo.isConnectedOrConnecting();
    }
}
