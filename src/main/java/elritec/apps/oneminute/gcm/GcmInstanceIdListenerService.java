/*
 * When the instance ID token is refreshed, drops the stored GCM registration data and then asks
 * GcmRegistrationHelper to register again if needed.
 */
package elritec.apps.oneminute.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import elritec.apps.oneminute.onboarding.GcmRegistrationHelper;

public class GcmInstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(this);
        gcmRegistrationHelper.clearStoredGcmInfo();
        gcmRegistrationHelper.registerGcmIfNecessary();
    }
}
