package elritec.apps.oneminute.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import elritec.apps.oneminute.util.PermissionUtil;

/**
 * Stands in front of CameraActivity while CAMERA is not granted. It asks for the permission and,
 * once granted, opens the camera with the extras it was started with; on denial it just closes.
 */
public class CameraPermissionGatingActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (new PermissionUtil(this).isPermissionGranted(Manifest.permission.CAMERA)) {
            startCameraActivity();
        } else if (savedInstanceState == null) {
            // After a recreation the request made before is still pending.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity();
        } else {
            finish();
        }
    }

    private void startCameraActivity() {
        startActivity(new Intent(this, CameraActivity.class).putExtras(getIntent()));
        onStartActivity();
        finish();
    }

    /**
     * Called right after CameraActivity is started, before this activity finishes.
     */
    protected void onStartActivity() {
    }
}
