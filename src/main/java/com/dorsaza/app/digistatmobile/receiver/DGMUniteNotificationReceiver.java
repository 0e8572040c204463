/*
 * Acts only while DGMService.isServiceRunning is true. It then acquires a partial wake lock and
 * releases it immediately. It neither reads the intent nor starts the service.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dorsaza.app.digistatmobile.service.DGMService;

public class DGMUniteNotificationReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String intentName = "DGMUniteNotificationReceiver";
        PowerManager powerManager;
        PowerManager.WakeLock wakeLock;

        // Static flag read on each broadcast; when false nothing else runs.
        if (!DGMService.isServiceRunning)
        {
            Logger2.info(intentName, "Skipped because service is not running");
            return;
        }

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            Log.w(intentName, "onReceive: WARN: cannot get PowerManager");
        else
        {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
            wakeLock.acquire();
            wakeLock.release();
        }
    }
}
