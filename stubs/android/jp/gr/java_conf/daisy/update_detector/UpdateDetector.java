// Stand-in for the UpdateDetector library (not served by any registry): fetches a version file over
// HTTP off the main thread, compares it with the installed versionName and calls back on the main
// thread. The version file is a JSON object: {"latest_version":"1.2","minimum_version":"1.0"}.
// Installed < minimum_version gives status 3 (forced update); else installed < latest_version gives
// status 2 (optional update); otherwise, or when the file can't be had or read, nothing.
package jp.gr.java_conf.daisy.update_detector;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class UpdateDetector {

    public interface UpdateDetectedCallback {
        void onUpdateFound(int updateStatus, String newVersion);
    }

    private static final String TAG = "UpdateDetector";
    private static final int STATUS_OPTIONAL_UPDATE = 2;
    private static final int STATUS_FORCED_UPDATE = 3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final String versionFileUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile UpdateDetectedCallback callback;

    private UpdateDetector(String versionFileUrl) {
        this.versionFileUrl = versionFileUrl;
    }

    public static UpdateDetector withRemoteVersionFileUrl(String url) {
        return new UpdateDetector(url);
    }

    public UpdateDetector register(Activity activity, UpdateDetectedCallback callback) {
        this.callback = callback;
        final String installedVersion;
        try {
            installedVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                check(installedVersion);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void unregister(Activity activity) {
        callback = null;
    }

    private void check(String installedVersion) {
        final String latestVersion;
        final int status;
        try {
            JSONObject versionInfo = new JSONObject(fetch(versionFileUrl));
            latestVersion = versionInfo.getString("latest_version");
            if (compareVersions(installedVersion, versionInfo.getString("minimum_version")) < 0) {
                status = STATUS_FORCED_UPDATE;
            } else if (compareVersions(installedVersion, latestVersion) < 0) {
                status = STATUS_OPTIONAL_UPDATE;
            } else {
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "version file not reachable: " + e);
            return;
        } catch (JSONException | NumberFormatException e) {
            Log.w(TAG, "bad version file: " + e);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UpdateDetectedCallback current = callback;
                if (current != null) {
                    current.onUpdateFound(status, latestVersion);
                }
            }
        });
    }

    private static String fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        InputStream in = connection.getInputStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Compares dotted version numbers part by part; missing parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int numberA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int numberB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }
}
