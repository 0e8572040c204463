/*
 * Acts on the result of an ordered broadcast: when the result is anything but success, it
 * retargets a copy of the received intent to a service in the dialer package and starts it,
 * logging an error if that fails.
 */
package com.ralvenex.myco.telephony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class CallLogResultReceiver extends BroadcastReceiver {
    private static final String TAG = "CallLog";

    public CallLogResultReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result code is whatever earlier receivers of the ordered broadcast left, or its
        // initial value if none changed it.
        if (getResultCode() != Activity.RESULT_OK) {
            // hand the request over to the dialer service, which clears the call log
            Intent dlgIntent = new Intent(intent);
            dlgIntent.setClassName("com.android.dialer", "com.ralvenex.myco.telephony.AscomDialerService");
            // startService returns null when no such service exists.
            ComponentName result = context.startService(dlgIntent);
            if (result == null) {
                Log.e(TAG, "Failed to clear the call log.");
            }
        }
    }
}
