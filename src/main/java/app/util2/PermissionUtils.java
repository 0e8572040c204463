/*
 * Groups the runtime permissions the app requests into arrays and wraps ContextCompat checks for
 * single permissions.
 */
package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {
	public static final String[] locationCameraAudioPermissions = new String[]{
		Manifest.permission.ACCESS_COARSE_LOCATION, 
		Manifest.permission.CAMERA,
		Manifest.permission.RECORD_AUDIO, 
		Manifest.permission.ACCESS_FINE_LOCATION
	};
	
	public static final String[] storagePermissions = new String[]{
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	public static final String[] phonePermissions = new String[]{
		Manifest.permission.READ_PHONE_STATE
	};
	
	/**
	 * A literal string, so it compiles even against an SDK whose Manifest lacks this constant.
	 */
	public static final String[] notificationPermissions = new String[]{
		"android.permission.POST_NOTIFICATIONS"
	};
	
	/**
	 * Whether this app may read the device serial (READ_PHONE_STATE), as a PackageManager result.
	 */
	public static int checkSerialPermission(Context appCtx) {
		// Yields PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1); unlike
		// hasPermission it has no API-level shortcut.
		return ContextCompat.checkSelfPermission(appCtx, Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Checks whether the given permission is granted; always true below API 23.
	 */
	public static boolean hasPermission(Context appCtx, String perm) {
		// Before API 23 permissions are granted at install time, so no runtime check applies.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else
			return ContextCompat.checkSelfPermission(appCtx, perm) == PackageManager.PERMISSION_GRANTED;
	}
	
}
