/*
 * Forwards the received broadcast's action string to DGMService as its "message" extra, under a
 * partial wake lock held across the start call. It acts only when both DGMService.isServiceRunning
 * and DGMService.isServiceStarting are true. Otherwise it logs and returns before any wake lock is
 * taken.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dorsaza.app.digistatmobile.service.DGMService;

import utils.ToastUtils;

public class DGMUniteLoginReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String actionString, intentName = "DGMUniteLoginReceiver";
        PowerManager powerManager;
        PowerManager.WakeLock wakeLock;
        Intent intent;

        if (!DGMService.isServiceRunning)
        {
            Logger2.info(intentName, "Skipped because service is not running");
            return;
        }

        // Second gate, reached only when the service is running; both flags must be true to
        // continue.
        if (!DGMService.isServiceStarting)
        {
            Logger2.info(intentName, "Skipped because ascom login is not enabled");
            return;
        }

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
        {
            Log.w(intentName, "onReceive: WARN: cannot get PowerManager");
            return;
        }

        actionString = swipeIntent.getAction();
        Log.i(intentName, "Got action: " + actionString);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
        wakeLock.acquire();

        intent = new Intent(context, DGMService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The raw action is passed through unchanged, so each login broadcast action reaches the
        // service as its own message.
        intent.putExtra("message", actionString);

        ToastUtils.startServiceCompat(context, intent);

        wakeLock.release();
    }
}
