/*
 * Drives the account flows through their screens with Robolectric against the fake server:
 * anonymous registration on onboarding, signup, login, choosing a handle and a display name, phone
 * verification by PIN, update dialogs, and the friend-joined overlay. Each test clicks through
 * activities, follows the screens they start with launchNext or waitForNext, and checks the
 * results in Preferences and in the server's user records. registeredOnboarding waits until
 * onboarding has stored a userId, which the signup and login paths need. askForPin submits the
 * phone number, and lastPin then reads the PIN from the SMS line the server puts in its outbox.
 */
package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.OverlayMessageActivity;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.friends.FindFriendOnContactsActivity;
import elritec.apps.oneminute.friends.PhoneRegistrationActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {

    @Test
    public void J02_onboardingRegistersAndOpensSignup() {
        OnBoardingActivity onboarding = registeredOnboarding().get();
        long me = Long.parseLong(Preferences.getString(app, "userId", null));
        // Registration reports the platform as "android" to the server.
        assertEquals("android", server.user(me).get("platform").getAsString());
        // The terms-of-service agreement is shown on onboarding after registration.
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.tos_agree_view_container).getVisibility());
        onboarding.findViewById(R.id.signup_button).performClick();
        assertTrue(launchNext(onboarding) instanceof SignupActivity);
    }

    @Test
    public void refusedRegistrationShowsQuitDialog() {
        // Pointing the endpoint at a path the server refuses makes registration fail.
        Preferences.getSharedPreferencesEditor(app)
                .putString("apiEndpoint", server.apiUrl().replace("/api", "/closed")).commit();
        OnBoardingActivity onboarding = launch(OnBoardingActivity.class, null);
        // The quit dialog cannot be cancelled; its positive button finishes onboarding, and no
        // userId is kept.
        assertFalse(shadowOf(waitForDialog(app.getString(R.string.registration_error_message))).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(onboarding.isFinishing());
        assertNull(Preferences.getString(app, "userId", null));
    }

    @Test
    public void J03_signUpOpensPhoneRegistrationAndSkippingPhoneAndContactsEndsOnHome() {
        ActivityController<OnBoardingActivity> onboarding = registeredOnboarding();
        onboarding.get().findViewById(R.id.signup_button).performClick();
        // Onboarding is stopped under signup as the system would do, so it can be restarted at the
        // end of the flow.
        SignupActivity signup = (SignupActivity) launchNext(onboarding.pause().stop().get());
        long me = Long.parseLong(Preferences.getString(app, "userId", null));
        // The handle is lowercased: "Ann_Photo" is stored as "ann_photo" both locally and on the
        // server.
        fill(signup, R.id.username_input, "Ann_Photo");
        fill(signup, R.id.email_input, "ann@example.com");
        fill(signup, R.id.password_input, "secret");
        signup.findViewById(R.id.done_button).performClick();
        Activity phone = waitForNext(signup);
        assertTrue(phone instanceof PhoneRegistrationActivity);
        assertEquals("ann_photo", Preferences.getString(app, "userHandle", null));
        assertEquals("ann_photo", server.user(me).get("handle").getAsString());

        // Skipping the phone step and then the contacts step finishes contacts; onboarding,
        // brought back to the front, then starts Home and finishes.
        phone.findViewById(R.id.skip_button).performClick();
        Activity contacts = launchNext(phone);
        contacts.findViewById(R.id.skip_button).performClick();
        assertTrue(contacts.isFinishing());
        onboarding.restart().resume();
        assertTrue(onboarding.get().isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(onboarding.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpFlagsEmptyUsernameAndShowsServersHandleError() {
        SignupActivity signup = openSignup();
        EditText username = fill(signup, R.id.username_input, "");
        // Moving focus off the empty username puts a "cannot be empty" error on it, built from the
        // field's hint.
        username.requestFocus();
        signup.findViewById(R.id.email_input).requestFocus();
        assertEquals(app.getString(R.string.cannot_be_empty_format, app.getString(R.string.username_input_hint)),
                username.getError().toString());

        fill(signup, R.id.email_input, "ann@example.com");
        fill(signup, R.id.password_input, "secret");
        // The server refuses the empty handle and its message appears in a dialog; no handle is
        // stored.
        signup.findViewById(R.id.done_button).performClick();
        waitForDialog("A handle needs at least 3 characters");
        assertNull(Preferences.getString(app, "userHandle", null));
    }

    @Test
    public void J04_logInByEmailStoresSessionAndMakesHomeTheTaskRoot() {
        final long bob = server.addUser("bob", "bob@example.com", "pw", null);
        OnBoardingActivity onboarding = registeredOnboarding().get();
        onboarding.findViewById(R.id.login_button).performClick();
        Activity login = launchNext(onboarding);
        fill(login, R.id.username_or_email_input, "bob@example.com");
        fill(login, R.id.password_input, "pw");
        login.findViewById(R.id.login_button).performClick();
        Intent home = waitForStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Only the new-task and clear-task bits are checked, so Home becomes the root of a fresh
        // task whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(Long.toString(bob), Preferences.getString(app, "userId", null));
        assertEquals("bob", Preferences.getString(app, "userHandle", null));
        // Home opened with that intent stays open and then uploads a push token for bob.
        assertFalse(launch(HomeActivity.class, home).isFinishing());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return !server.user(bob).get("pushToken").isJsonNull();
            }
        });
    }

    @Test
    public void logInWithWrongPasswordShowsServersError() {
        server.addUser("bob", "bob@example.com", "pw", null);
        LoginActivity login = launch(LoginActivity.class, null);
        fill(login, R.id.username_or_email_input, "bob");
        fill(login, R.id.password_input, "nope");
        login.findViewById(R.id.login_button).performClick();
        waitForDialog("Wrong handle/email or password");
        assertNull(Preferences.getString(app, "userId", null));
        // A failed login stores no session and starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void J06_homeAsksForHandleAndStoresTheChosenOne() {
        // Signed in without a handle, so Home must send the user to the handle screen first.
        long me = signIn(null);
        HomeActivity home = launch(HomeActivity.class, null);
        Activity select = waitForNext(home);
        assertTrue(select instanceof SelectHandleActivity);
        // The input is trimmed and lowercased: "Ann_New " becomes "ann_new".
        fill(select, R.id.handle_input, "Ann_New ");
        select.findViewById(R.id.button).performClick();
        assertTrue(waitForNext(select) instanceof FindFriendOnContactsActivity);
        assertEquals("ann_new", Preferences.getString(app, "userHandle", null));
        assertEquals("ann_new", server.user(me).get("handle").getAsString());
    }

    @Test
    public void handleTooShortOrTakenIsRefused() {
        signIn("ann");
        server.addUser("bob", null, null, null);
        SelectHandleActivity select = launch(SelectHandleActivity.class, null);
        // Two characters are refused locally with a toast, before any call to the server.
        fill(select, R.id.handle_input, "ab");
        select.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.handle_too_short_error), ShadowToast.getTextOfLatestToast());

        // A taken handle is refused by the server in a dialog, and the stored handle stays "ann".
        fill(select, R.id.handle_input, "bob");
        select.findViewById(R.id.button).performClick();
        waitForDialog("Handle taken");
        assertEquals("ann", Preferences.getString(app, "userHandle", null));
        assertFalse(select.isFinishing());
    }

    @Test
    public void J07_displayNameGoesBackToCallerWithContactId() {
        // Opened from contacts with a contactId, which must come back unchanged in the result.
        Intent fromContacts = new Intent(app, SelectUserNameActivity.class).putExtra("contactId", 42L);
        SelectUserNameActivity select = launch(SelectUserNameActivity.class, fromContacts);
        // Trailing spaces are trimmed, so "Ann Lee " is stored as "Ann Lee".
        fill(select, R.id.username_input, "Ann Lee ");
        select.findViewById(R.id.button).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(42L, shadowOf(select).getResultIntent().getLongExtra("contactId", 0));
        assertEquals("Ann Lee", Preferences.getString(app, "userName", null));
    }

    @Test
    public void J08_phoneVerifiedByPinThenUploadedOnceFromHome() {
        final long me = signIn("ann");
        PhoneRegistrationActivity phone = askForPin();
        phone.findViewById(R.id.continue_button).performClick(); // empty code
        assertEquals(app.getString(R.string.msg_enter_verification_code), ShadowToast.getTextOfLatestToast());
        fill(phone, R.id.verification_code_input, lastPin());
        phone.findViewById(R.id.continue_button).performClick();
        assertTrue(waitForNext(phone) instanceof FindFriendOnContactsActivity);
        assertTrue(Preferences.getBoolean(app, "twilioPhoneVerified", false));
        // The default +1 country code is joined to the typed digits, giving "+15550100".
        assertEquals("+15550100", Preferences.getString(app, "userPhoneNumber", null));
        assertEquals("+15550100", server.user(me).get("phone").getAsString());

        // Home uploads the verified number once and records that with the phoneNumberUploaded
        // flag.
        launch(HomeActivity.class, null);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getBoolean(app, "phoneNumberUploaded", false);
            }
        });
    }

    @Test
    public void wrongPinIsRejected() {
        signIn("ann");
        PhoneRegistrationActivity phone = askForPin();
        // Picks a code that surely differs from the PIN that was sent.
        fill(phone, R.id.verification_code_input, lastPin().equals("0000") ? "1111" : "0000");
        phone.findViewById(R.id.continue_button).performClick();
        waitForToast(app.getString(R.string.incorrect_verification_code));
        assertFalse(Preferences.getBoolean(app, "twilioPhoneVerified", false));
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void J10_forcedUpdateDialogOpensStoreAndLeaves() {
        signIn("ann");
        server.setVersionFile("2.0", "2.0");
        HomeActivity home = launch(HomeActivity.class, null);
        // The forced update dialog cannot be cancelled; its positive button opens the store page
        // for this package and finishes Home.
        assertFalse(shadowOf(waitForDialog(app.getString(R.string.force_update_message, "2.0"))).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void optionalUpdateIsOfferedOncePerVersion() {
        signIn("ann");
        server.setVersionFile("1.5", "1.0");
        launch(HomeActivity.class, null);
        waitForDialog(app.getString(R.string.optional_update_message, "1.5"));
        // Declining records the offer, so a second launch must show no further dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        int shown = ShadowDialog.getShownDialogs().size();

        launch(HomeActivity.class, null);
        // Waits until no thread named "UpdateDetector" is running, so the second check is finished
        // before the dialog count is compared.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("UpdateDetector")) {
                        return false;
                    }
                }
                return true;
            }
        });
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void J35_friendJoinedShowsCongratsOverlayAtStartAndOnARunningHome() throws Exception {
        signIn("ann");
        // The friendJoined extra on the starting intent makes Home open the congratulations
        // overlay.
        Intent friendJoined = new Intent(app, HomeActivity.class).putExtra("homeActivity:friendJoined", true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, friendJoined).setup();
        Activity overlay = launchNext(home.get());
        assertTrue(overlay instanceof OverlayMessageActivity);
        ViewGroup content = (ViewGroup) overlay.findViewById(android.R.id.content);
        // The title is the first child of the first view inside the overlay's content.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.congrats_friend_joined_title), title.getText().toString());
        // A tap anywhere on the content closes the overlay.
        content.performClick();
        assertTrue(overlay.isFinishing());

        // Home runs (singleTask): the referral notification's tap reaches it through onNewIntent.
        oneSignal("{tag:'user_referred',message:'bob joined',doubles:'1'}");
        // Clears earlier starts so that the next started activity is the one opened by the
        // referral notification, posted with a null tag and code 105.
        shadowOf(app).clearNextStartedActivities();
        notifications().getNotification(null, 105).contentIntent.send();
        shadowOf(getMainLooper()).idle();
        home.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(launchNext(home.get()) instanceof OverlayMessageActivity);
    }

    private ActivityController<OnBoardingActivity> registeredOnboarding() {
        // Waits for the anonymous registration to store a userId before the onboarding buttons are
        // used.
        ActivityController<OnBoardingActivity> onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getString(app, "userId", null) != null;
            }
        });
        return onboarding;
    }

    private SignupActivity openSignup() {
        OnBoardingActivity onboarding = registeredOnboarding().get();
        onboarding.findViewById(R.id.signup_button).performClick();
        return (SignupActivity) launchNext(onboarding);
    }

    /** Phone registration with the default country (+1) after the verify step: the PIN is in the server's outbox. */
    private PhoneRegistrationActivity askForPin() {
        final PhoneRegistrationActivity phone = launch(PhoneRegistrationActivity.class, null);
        fill(phone, R.id.phone_number_input, "5550100");
        phone.findViewById(R.id.continue_button).performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return phone.findViewById(R.id.verification_code_input).getVisibility() == View.VISIBLE;
            }
        });
        return phone;
    }

    private String lastPin() {
        List<String> outbox = server.outbox();
        String sms = outbox.get(outbox.size() - 1);
        // The last outbox line must be the SMS to the test number; its last four characters are
        // the PIN.
        assertTrue(sms, sms.startsWith("sms to +15550100: "));
        return sms.substring(sms.length() - 4);
    }

    private static EditText fill(Activity activity, int id, String text) {
        // Returns the field so that callers can also check focus and errors on it.
        EditText input = (EditText) activity.findViewById(id);
        input.setText(text);
        return input;
    }

    private Activity waitForNext(final Activity from) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Only peeks, so launchNext can still take and launch that same intent afterwards.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return launchNext(from);
    }
}
