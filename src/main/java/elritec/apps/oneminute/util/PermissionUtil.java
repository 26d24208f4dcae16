package elritec.apps.oneminute.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions. It never requests one; callers call requestPermissions themselves.
 */
public class PermissionUtil {

    private final Context context;

    public PermissionUtil(Context context) {
        this.context = context;
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
