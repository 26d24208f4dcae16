// Stand-in for Crashlytics (Fabric crash reporting, not served by any registry): keeps the user
// identifier and writes log lines to the Android log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void log(String msg) {
        String user = userIdentifier;
        Log.i(TAG, user == null ? msg : "[" + user + "] " + msg);
    }
}
