/*
 * Sets up the process-wide SDKs and local storage when the app starts, then, for registered users,
 * runs one-time upgrade steps. onCreate initialises Branch (test or live, from manifest metadata),
 * Fabric with Crashlytics, TwitterCore and Digits, Amplitude, the app's logger and location
 * helper, SugarORM and LeakCanary, in that order. handleUpdate compares the installed version code
 * with two stored versions. It reports the version to the server when the server's copy differs,
 * and runs the version-gated migration blocks before recording the current version.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.orm.SugarContext;
import com.squareup.leakcanary.LeakCanary;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.model.notification.ShowedNotification;
import elritec.apps.oneminute.onboarding.FindContactMatchService;
import elritec.apps.oneminute.onboarding.GcmRegistrationHelper;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class ThreeMinApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

        // Branch object initialization
        if (!isTestModeEnabled()) {
            // isTestModeEnabled reads a manifest meta-data flag, so only builds that declare it
            // true get the Branch test instance.
            Branch.getInstance(this);
        } else {
            Branch.getTestInstance(this);
        }

        // <Twitter Digits & Crashlytics>
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new Crashlytics(), new TwitterCore(authConfig), new Digits());
        // </Twitter Digits & Crashlytics>

        // Amplitude init
        initAmplitude();

        // custom initialization
        Logger.init(this);
        // SugarContext.init must come before the lookup below, which queries the database.
        CurrentLocationHelper.init(this);

        // SugarORM
        SugarContext.init(this);

        // dummy transaction to init database
        ShowedNotification.findById(ShowedNotification.class, 1L);

        // LeakCanary
        LeakCanary.install(this);

        // version update task
        OneMinAuthHelper authHelper = new OneMinAuthHelper(this);
        // Only registered users get the Crashlytics identifier and upgrade handling. An
        // unregistered install never stores appVersion, so after registration, a later launch sees
        // 0 and runs every migration block.
        if(authHelper.isUserRegistered()) {
            String userId = Preferences.getString(this,"userId",null);
            Crashlytics.setUserIdentifier(userId);
            handleUpdate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
        // Closes the SugarORM context opened in onCreate.
        SugarContext.terminate();
	}

    private void initAmplitude() {
        // Both branches initialise with the same key; the stored user id, when present, is then
        // attached to the events.
        String userId = Preferences.getString(this,"userId",null);
        if(userId == null) {
            Amplitude.initialize(this, "YOUR_AMPLITUDE_API_KEY");
        } else {
            Amplitude.initialize(this,"YOUR_AMPLITUDE_API_KEY");
            Amplitude.setUserId(userId);
        }
    }

    private void handleUpdate() {
        // A missing value reads as 0, which is at or below every threshold below, so such installs
        // run all migrations.
        int savedVersion = Preferences.getSharedPreferences(getApplicationContext()).getInt("appVersion", 0); // app version locally saved
        int knownVersion = Preferences.getSharedPreferences(getApplicationContext()).getInt("serverKnownAppVersion", 0); // app version that server knows
        // send version info to server
        final int currentVersion = getAppVersion();

        // The stored server version changes only on success, so a failed call is retried on the
        // next launch. For example, current 52 and known 51 send 52, and success stores 52.
        if (currentVersion != knownVersion) {
            OneMinApisUtil.getApisHandler(getApplicationContext()).updateClientVersion(currentVersion, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // update this locally only if server accepts given info
                    Preferences.getSharedPreferencesEditor(getApplicationContext()).putInt("serverKnownAppVersion",
                            currentVersion).commit();
                    Logger.debug("notify server about current client version: "+currentVersion);
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.error("Failed to update version info to server ", error);
                }
            });
        }

        // clear stored GCM info if user ID ends in 1
        if (savedVersion <= 35) {
            // A missing id defaults to "0", which never ends in 1. A non-numeric stored id would
            // make parseLong throw.
            long userId = Long.parseLong(Preferences.getString(this, "userId", "0"));
            if (userId % 10 == 1) {
                GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(this);
                gcmRegistrationHelper.clearStoredGcmInfo();
            }
        }

        // clear stored GCM info if user ID does not end in 1
        if (savedVersion <= 36) {
            // Together the two blocks clear GCM info for every user whose saved version is at most
            // 35. For example, with saved 35 and id 41 the first block clears and this one skips.
            // With saved 36 and id 40 only this block clears.
            long userId = Long.parseLong(Preferences.getString(this, "userId", "0"));
            if (userId % 10 != 1) {
                GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(this);
                gcmRegistrationHelper.clearStoredGcmInfo();
            }
        }

        // run background service for contacts friend
        if (savedVersion <= 50) {
            // The contact-matching service is started once for installs whose saved version is 50
            // or lower.
            Intent serviceIntent = new Intent(this, FindContactMatchService.class);
            startService(serviceIntent);
        }

        // update saved version
        Preferences.getSharedPreferencesEditor(this).putInt("appVersion", currentVersion).commit();
    }

    private int getAppVersion() {
        return getAppVersion(getApplicationContext());
    }

    /**
     * Reads versionCode of this package from PackageManager. A lookup failure for the app's own
     * package is rethrown unchecked.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isTestModeEnabled() {
        boolean isTestMode = false;
        // The flag is read as a boolean from the application's meta-data bundle under this key.
        String testModeKey = "io.branch.sdk.TestMode";
        ApplicationInfo ai;
        try {
            ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                isTestMode = ai.metaData.getBoolean(testModeKey, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Missing meta-data, a missing key or a failed lookup all yield false, which selects the
        // live Branch instance.
        return isTestMode;
    }
}
