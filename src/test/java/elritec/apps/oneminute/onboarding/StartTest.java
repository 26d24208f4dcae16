package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void J01_freshInstallGoesToOnboardingAndRegisters() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = launch(HomeActivity.class, launcher);
        assertTrue(home.isFinishing());
        Activity onboarding = launchNext(home);
        assertTrue(onboarding instanceof OnBoardingActivity);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getString(app, "userId", null) != null;
            }
        });
        assertNotNull(Preferences.getString(app, "requestUserToken", null));
    }
}
