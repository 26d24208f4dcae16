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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
    private volatile Activity activity;
    private volatile UpdateDetectedCallback callback;

    private UpdateDetector(String versionFileUrl) {
        this.versionFileUrl = versionFileUrl;
    }

    public static UpdateDetector withRemoteVersionFileUrl(String url) {
        return new UpdateDetector(url);
    }

    public UpdateDetector register(Activity activity, UpdateDetectedCallback callback) {
        this.activity = activity;
        this.callback = callback;
        final String installedVersion;
        try {
            installedVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "installed version unknown", e);
            return this;
        }
        if (installedVersion == null) {
            return this;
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
        if (this.activity == activity) {
            this.activity = null;
            this.callback = null;
        }
    }

    private void check(String installedVersion) {
        final String latestVersion;
        final int status;
        try {
            JSONObject versionInfo = new JSONObject(fetch(versionFileUrl));
            latestVersion = versionInfo.getString("latest_version");
            String minimumVersion = versionInfo.getString("minimum_version");
            if (compareVersions(installedVersion, minimumVersion) < 0) {
                status = STATUS_FORCED_UPDATE;
            } else if (compareVersions(installedVersion, latestVersion) < 0) {
                status = STATUS_OPTIONAL_UPDATE;
            } else {
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "version file not reachable: " + e);
            return;
        } catch (JSONException e) {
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
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted version numbers part by part; missing parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long numberA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long numberB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    /** The digits a version part starts with ("3-beta" gives 3); none gives 0. */
    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
