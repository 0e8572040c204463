/*
 * Sends take-session and release-session commands to the PTT service of a dialer package, choosing
 * the package from the major OS release number. The command is an explicit service intent whose
 * action is the package name followed by the action suffix.
 */
package com.ralvenex.myco.ptt;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

/* Allows clients to control running PttCall activity */
public final class PttCallController {

    private static final String LOG_TAG = "PttCallController";

    /**
     * Suffixes appended to the dialer package name; for example, "com.android.dialer" gives
     * "com.android.dialer.action.PTT_TAKE_SESSION".
     */
    static final String ACTION_TAKE_SESSION = ".action.PTT_TAKE_SESSION";
    static final String ACTION_RELEASE_SESSION = ".action.PTT_RELEASE_SESSION";

    private PttCallController() {
        // prohibit instantiation
    }

    /**
     * On release 12 and later, PTT control goes to "com.ralvenex.myco.dialer". Older releases use
     * "com.android.dialer".
     */
    private static String getDialerPackage() {
        // compare the major release number only, e.g. "8.1.0" -> 8
        if (Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]) >= 12)
            return "com.ralvenex.myco.dialer";
        else
            return "com.android.dialer";
    }

    /**
     * The same service class name is used in either dialer package.
     */
    static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.ptt.PttCallService";

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public static void startTalking(@NonNull Context context, boolean takePtt) {
        final String dialer = getDialerPackage();
        // When takePtt is true the session is taken, and when it is false the session is released.
        final Intent controlCallIntent = new Intent(dialer + (takePtt ? ACTION_TAKE_SESSION : ACTION_RELEASE_SESSION));
        controlCallIntent.setClassName(dialer, COMPONENT_SERVICE_CLASS); // explicit intent
        // startService returns null when the service cannot be found; that case is only logged,
        // and the caller is not told.
        ComponentName serviceName = context.startService(controlCallIntent);
        if (serviceName == null) {
            Log.e(LOG_TAG, "Can't send control PTT call event. Check the service exists: "
                    + controlCallIntent.getComponent());
        }
    }
}
