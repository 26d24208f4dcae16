package elritec.apps.oneminute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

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
    /** The smallest JPEG (start and end markers): photo bytes for seeded posts. */
    protected static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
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

    /** Waits until the activity has started another and returns that intent, taken off the queue. */
    protected Intent waitForStarted(final Activity from) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    protected void waitForToast(final String text) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }

            @Override
            public String toString() {
                return "toast " + text + " (latest: " + ShadowToast.getTextOfLatestToast() + ")";
            }
        });
    }

    /** Waits until the latest dialog shows that message and returns it. */
    protected Dialog waitForDialog(final String message) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return message.equals(dialogMessage());
            }

            @Override
            public String toString() {
                return "dialog \"" + message + "\", latest: " + dialogMessage();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null
                : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Presses a button of the latest dialog, whichever AlertDialog class shows it. */
    protected static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        dialogButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the latest dialog, whichever AlertDialog class shows it. */
    protected static View dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
    }

    /** Pulls a SwipeRefreshLayout down as the user does: its spinner shows and it calls its listener; time passes. */
    protected static void pullToRefresh(View layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout) layout).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Delivers a OneSignal push as its SDK does: a background broadcast with the push's data ("a") in "custom". */
    protected void oneSignal(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("custom", "{a:" + data + "}");
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A GPS fix taken now. */
    protected static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    protected interface Condition {
        boolean holds();
    }
}
