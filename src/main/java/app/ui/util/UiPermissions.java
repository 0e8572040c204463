package app.ui.util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import app.util2.PermissionUtils;

/**
 * Checks and asks for the runtime permissions the main screen needs.
 */
public final class UiPermissions {
    /**
     * Request code that the main screen's onRequestPermissionsResult handles.
     */
    public static final int REQUEST_CODE = 26543;

    private UiPermissions() {
    }

    /**
     * Returns how many of the location, camera, audio and phone permissions are missing; 0 when all are granted.
     */
    public static int checkPermissions(Activity activity) {
        int missing = 0;
        for (String permission : PermissionUtils.locationCameraAudioPermissions) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                missing++;
            }
        }
        for (String permission : PermissionUtils.phonePermissions) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                missing++;
            }
        }
        return missing;
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
