/*
 * Drives the settings screen and the email-and-password screen as a user would, and checks each
 * change in three places: the test server's user record, the stored preferences, and what the
 * screen shows or starts next. A like-notification switch reached through the home menu key is
 * turned off and sent to the server. A push setting the server refuses is switched back with a
 * generic error toast. A new email and password are sent, stored, and lead on to HomeActivity.
 * Unchanged values just finish the screen, and a taken email shows the server's message in a
 * dialog and changes nothing.
 */
package elritec.apps.oneminute.settings;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.onboarding.SetOrUpdateEmailPasswordActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J09 settings and J05 email and password. */
public class SettingsJobsTest extends AppTest {

    @Test
    public void J09_settingsFromHomeMenuKeyTurnsLikeNotificationsOff() {
        final long me = signIn("me");
        HomeActivity home = launch(HomeActivity.class, null);
        // A whole press is sent, down then up, through the decor view, the way the window delivers
        // a hardware menu key.
        home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Activity settings = launchNext(home);
        assertTrue(settings instanceof SettingsActivity);

        // The switch starts checked, so one click turns the like notification off.
        SwitchCompat like = (SwitchCompat) settings.findViewById(R.id.like_notification_switch);
        assertTrue(like.isChecked());
        like.performClick();
        // The update reaches the server asynchronously; waiting until notificationSettings has a
        // like entry ensures its value is read after the request arrived.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.user(me).getAsJsonObject("notificationSettings").has("like");
            }
        });
        assertEquals(0, server.user(me).getAsJsonObject("notificationSettings").get("like").getAsInt());
        assertFalse(like.isChecked());
        // The default of true means this passes only if false was actually stored.
        assertFalse(Preferences.getBoolean(app, "likeNotificationEnabled", true));
    }

    @Test
    public void settingRefusedByServerIsPutBackAndShowsGenericError() {
        signIn("me");
        Activity settings = launch(SettingsActivity.class, null);
        server.reset(); // the session is gone: the server answers 401
        SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.accept_push_switch);
        // The click flips the switch first; the refusal must turn it back on.
        push.performClick();
        waitForToast(settings.getString(R.string.generic_error));
        assertTrue(push.isChecked());
        // The default of false means this passes only if true is still stored.
        assertTrue(Preferences.getBoolean(app, "acceptPushFromEveryone", false));
    }

    @Test
    public void J05_emailAndPasswordFromSettingsAreSentAndStored() {
        final long me = signIn("me");
        Activity settings = launch(SettingsActivity.class, null);
        settings.findViewById(R.id.email_password_button).performClick();
        Activity screen = launchNext(settings);
        assertTrue(screen instanceof SetOrUpdateEmailPasswordActivity);

        ((EditText) screen.findViewById(R.id.email_input)).setText("new@example.com");
        ((EditText) screen.findViewById(R.id.password_input)).setText("newsecret");
        screen.findViewById(R.id.done_button).performClick();
        waitForToast(screen.getString(R.string.successful_update_toast));
        assertEquals("new@example.com", server.user(me).get("email").getAsString());
        assertEquals("newsecret", server.user(me).get("password").getAsString());
        // The unchanged handle shows the update touched only email and password.
        assertEquals("me", server.user(me).get("handle").getAsString());
        assertEquals("new@example.com", Preferences.getString(app, "myEmail", null));
        assertEquals("newsecret", Preferences.getString(app, "myPassword", null));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailAndPasswordUnchangedFinishesAndServerErrorShowsInDialog() {
        final long me = signIn("me");
        server.addUser("taken", "taken@example.com", "x", null);
        Preferences.getSharedPreferencesEditor(app).putString("myEmail", "me@example.com")
                .putString("myPassword", "secret").commit();
        Activity screen = launch(SetOrUpdateEmailPasswordActivity.class, null);
        // Clicking done without editing the stored values must finish the screen.
        screen.findViewById(R.id.done_button).performClick();
        assertTrue(screen.isFinishing());

        // A new screen is launched because the first one finished.
        screen = launch(SetOrUpdateEmailPasswordActivity.class, null);
        ((EditText) screen.findViewById(R.id.email_input)).setText("taken@example.com");
        screen.findViewById(R.id.done_button).performClick();
        // After the refusal, neither the stored nor the server email may change, and no next
        // screen may start.
        waitForDialog("This email is already registered");
        assertEquals("me@example.com", Preferences.getString(app, "myEmail", null));
        assertEquals("me@example.com", server.user(me).get("email").getAsString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
