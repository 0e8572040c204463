/*
 * Starts DGMService with the message "reconnect" and FLAG_ACTIVITY_NEW_TASK, holding a partial
 * wake lock only across the startServiceCompat call. The incoming intent is used only for logging.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dorsaza.app.digistatmobile.service.DGMService;

import utils.ToastUtils;

public class DGMReconnectReceiver extends BroadcastReceiver
{

    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String intentName = "DGMReconnectReceiver";

        Logger2.debug(intentName, String.format("onReceive: context=%s, intent=%s",
                context == null ? context : context.getClass().getSimpleName(), swipeIntent));
        // No null checks on context or PowerManager here, unlike the check-service receiver.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
        wakeLock.acquire();

        Intent intent = new Intent(context, DGMService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", "reconnect");
        ToastUtils.startServiceCompat(context, intent);

        wakeLock.release();
    }
}
