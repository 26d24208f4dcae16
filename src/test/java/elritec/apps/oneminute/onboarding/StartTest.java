/*
 * Plays the app's process start through the launcher intent and repeated Application.onCreate
 * calls, then checks the results on the test server and in stored preferences. A fresh install is
 * sent from HomeActivity to onboarding, which registers and stores a user id and token. A
 * signed-in start reports the app version, removes an old registration id and starts
 * FindContactMatchService. A later start after that migration leaves a new id in place and starts
 * no service. Work finishes off the test thread, so each test waits on a condition before
 * asserting.
 */
package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.ThreeMinApplication;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Application is created before a test's code runs, so a registered user's start is played by running its
 * onCreate again once the session is stored: that is what the next process start does with the same preferences.
 */
public class StartTest extends AppTest {
    @Test
    public void J01_freshInstallGoesToOnboardingAndRegisters() {
        // The launcher intent makes HomeActivity start as a home-screen tap would; with no user
        // stored it must finish and hand over to onboarding.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = launch(HomeActivity.class, launcher);
        assertTrue(home.isFinishing());
        Activity onboarding = launchNext(home);
        assertTrue(onboarding instanceof OnBoardingActivity);
        // Registration finishes asynchronously, so the token is checked only once userId has been
        // written.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getString(app, "userId", null) != null;
            }
        });
        assertNotNull(Preferences.getString(app, "requestUserToken", null));
    }

    @Test
    public void J01_registeredStartReportsVersionAndRunsMigrations() {
        final long me = signIn("ann");
        // An old registration id is seeded so the migration run by onCreate can be seen removing
        // it.
        Preferences.getSharedPreferencesEditor(app).putString("registrationId", "old-token").commit();
        app.onCreate();
        final int version = ThreeMinApplication.getAppVersion(app);
        // serverKnownAppVersion reaching the current version marks that the server took the
        // report; only then are the server record and the migration results read.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getSharedPreferences(app).getInt("serverKnownAppVersion", 0) == version;
            }
        });
        assertEquals(version, server.user(me).get("clientVersion").getAsInt());
        assertEquals(version, Preferences.getSharedPreferences(app).getInt("appVersion", 0));
        assertNull(Preferences.getString(app, "registrationId", null));
        assertEquals(FindContactMatchService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void laterStartOfMigratedInstallKeepsGcmIdAndStartsNoService() {
        signIn("ann");
        app.onCreate();
        // Waiting for a nonzero serverKnownAppVersion makes sure the first start's migration is
        // over before services are cleared and a second start is played.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getSharedPreferences(app).getInt("serverKnownAppVersion", 0) > 0;
            }
        });
        // Cleared so that any service seen afterwards comes from the second start alone.
        shadowOf(app).clearStartedServices();
        Preferences.getSharedPreferencesEditor(app).putString("registrationId", "new-token").commit();
        app.onCreate();
        // A token written after migration survives the next start, so the migration does not
        // repeat once it has run.
        assertEquals("new-token", Preferences.getString(app, "registrationId", null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
