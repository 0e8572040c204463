/*
 * On API 33 and later, starts DGMService with a "message" extra stating whether the service was
 * running when the broadcast arrived. A partial wake lock is held only across the
 * startServiceCompat call. Below API 33 the broadcast is ignored.
 */
package com.dorsaza.app.digistatmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dorsaza.app.digistatmobile.service.DGMService;

import utils.ToastUtils;

public class DGMBroadcastNotificationSwipeReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String actionString, messString, intentName = "DGMBroadcastNotificationSwipeReceiver";
        Intent intent;
        PowerManager powerManager;
        PowerManager.WakeLock wakeLock;

        if (Build.VERSION.SDK_INT < 33)
            return;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            actionString = swipeIntent.getAction();
            Log.i(intentName, "Got action: " + actionString);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
            // The lock has no timeout, so the release after the start call is the only thing that
            // frees it.
            wakeLock.acquire();

            intent = new Intent(context, DGMService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Not running sends the disconnect-status swipe message; running sends the
            // connect-status one.
            if (!DGMService.isServiceRunning)
                messString = "com.dorsaza.app.digistatmobile.dgm_disconnect_status_swipe";
            else
                messString = "com.dorsaza.app.digistatmobile.dgm_connect_status_swipe";

            intent.putExtra("message", messString);
            ToastUtils.startServiceCompat(context, intent);
            wakeLock.release();
        } else
            Log.w(intentName, "onReceive: WARN: cannot get PowerManager");
    }
}
