/*
 * Starts DGMService with the message "firstlaunch" while holding a partial wake lock across the
 * start call. DGMOnBootReceiver schedules an alarm that delivers this broadcast.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dorsaza.app.digistatmobile.service.DGMService;

import utils.ToastUtils;

public class DGMFirstLaunchReceiver extends BroadcastReceiver
{

    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String intentName = "DGMFirstLaunchReceiver";

        // For a null context the ternary passes the null itself, which the format prints as
        // "null".
        Logger2.debug(intentName, String.format("onReceive: context=%s, intent=%s",
                context == null ? context : context.getClass().getSimpleName(), swipeIntent));

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
        wakeLock.acquire();

        Intent intent = new Intent(context, DGMService.class);
        intent.putExtra("message", "firstlaunch");
        ToastUtils.startServiceCompat(context, intent);

        wakeLock.release();
    }
}
