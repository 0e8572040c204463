/*
 * Relays a broadcast's "callback_message" string to DGMService as its "message" extra, starting
 * the service through startServiceCompat. A partial wake lock is held around the start. A null
 * context returns at once, and a null intent still takes and releases the lock but starts nothing.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dorsaza.app.digistatmobile.service.DGMService;

import utils.ToastUtils;

public class DGMCheckServiceReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent swipeIntent)
    {
        String intentName = "DGMCheckServiceReceiver";
        Intent intent;
        PowerManager.WakeLock wakeLock;
        PowerManager powerManager;

        Logger2.debug(intentName, String.format("onReceive: context=%s, intent=%s",
                context == null ? null : context.getClass().getSimpleName(), swipeIntent));

        // Only logs; the later null check at the delivery step keeps the service from being
        // started.
        if (swipeIntent == null)
        {
            Logger2.warn(intentName, "onReceive: WARN: intent is null!");
        }

        if (context == null)
            return;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentName);
            wakeLock.acquire();

            intent = new Intent(context, DGMService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (swipeIntent != null)
            {
                // getStringExtra yields null when the extra is absent, so the service may receive
                // a null message.
                intent.putExtra("message", swipeIntent.getStringExtra("callback_message"));
                Logger2.verbose(intentName, "onReceive: delivering intent to the dgm service..");
                ToastUtils.startServiceCompat(context, intent);
            }
            wakeLock.release();
        } else
            Logger2.warn(intentName, "onReceive: WARN: cannot get PowerManager");
    }
}
