/*
 * Runs the camera permission gate's own start step, then replaces the default transition with a
 * fade-in and fade-out.
 */
package elritec.apps.oneminute.onboarding;

import elritec.apps.oneminute.camera.CameraPermissionGatingActivity;

public class TranslucentCameraPermissionGatingActivity
        extends CameraPermissionGatingActivity {

    @Override
    protected void onStartActivity() {
        super.onStartActivity();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
