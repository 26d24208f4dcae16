// Stand-in for the Logentries Android logger (remote logging service, not served by any registry):
// lines that would go to the remote log are written to the Android log.
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    public static AndroidLogger getLogger(Context context, String token, boolean logHostName) {
        return new AndroidLogger();
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
