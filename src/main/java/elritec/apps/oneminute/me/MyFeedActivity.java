/*
 * Hosts the my-feed screen. On creation it initializes OneSignal push delivery and asks the GCM
 * helper to register if needed, then inflates the layout. Each visible period is bracketed by an
 * Amplitude session, which starts on resume and ends on pause.
 */
package elritec.apps.oneminute.me;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.onesignal.OneSignal;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.onboarding.GcmRegistrationHelper;

public class MyFeedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable push notifications
        OneSignal.init(this, "YOUR_GCM_SENDER_ID", "YOUR_ONESIGNAL_APP_ID");

        // Register with GCM
        GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(this);
        gcmRegistrationHelper.registerGcmIfNecessary();

        setContentView(R.layout.my_feed_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }
}
