package elritec.apps.oneminute.onboarding;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void J01_freshInstallGoesToOnboarding() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.getString(app, "userId", null) != null;
            }
        });
        assertNotNull(Preferences.getString(app, "requestUserToken", null));
    }
}
