package elritec.apps.oneminute;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.notification.ActiveNotification;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Preferences;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one stand-in server per JVM, emptied before each test, and the app's settings pointed at it.
 * The app keeps process-wide singletons (REST client, location helper, active notification, the default EventBus)
 * made with the first caller's context; each test has a new application and process, so they are dropped here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        server = StandInServer.get();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        clearStatic(OneMinApisUtil.class, "apis");
        clearStatic(ActiveNotification.class, "sInstance");
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(CurrentLocationHelper.class, "instance");
        CurrentLocationHelper.init(app);
        Preferences.getSharedPreferencesEditor(app)
                .putString("apiEndpoint", server.apiUrl())
                .putString("versionInfoUrl", server.versionFileUrl())
                .commit();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Starts an activity as the system does: one that finishes in onCreate is destroyed without being shown.
     * Returns the activity.
     */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Launches the activity that the given one started last, as the system would. */
    protected Activity launchNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the app in as a user the server knows, as a finished onboarding leaves it. */
    protected long signIn(String handle) {
        long id = server.addUser(handle, handle + "@example.com", "secret", null);
        Preferences.getSharedPreferencesEditor(app)
                .putString("userId", Long.toString(id))
                .putString("requestUserToken", server.newSession(id))
                .putString("userHandle", handle)
                .putBoolean("onboardingIntroCompleted", true)
                .putBoolean("onboardingTosAgreed", true)
                .commit();
        return id;
    }

    /** Runs the main looper until the condition holds (background calls come back to it), or fails after 10 s. */
    protected void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected interface Condition {
        boolean holds();
    }
}
