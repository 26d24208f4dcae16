package elritec.apps.oneminute;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.util.Preferences;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one stand-in server per JVM, emptied before each test, and the app's settings pointed at it.
 * The app keeps its REST client in a static field built with the first caller's context; each test has a new
 * application, so the client is dropped here and built again on the app's first call.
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
        Field apis = OneMinApisUtil.class.getDeclaredField("apis");
        apis.setAccessible(true);
        apis.set(null, null);
        Preferences.getSharedPreferencesEditor(app)
                .putString("apiEndpoint", server.apiUrl())
                .putString("versionInfoUrl", server.versionFileUrl())
                .commit();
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
