/*
 * Calls a ConfirmCallback's onConfirm on each system ACTION_TIME_TICK broadcast, which the
 * platform sends once a minute. registerReceiver is the factory: it creates an instance, stores
 * the callback, registers it for the tick and returns it. unregisterReceiver uses the listener
 * field as the registered marker, so it must receive the context used at registration.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.dialog.ConfirmCallback;

import app.archive.Logger2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class DGMActionTimeReceiver extends WakefulBroadcastReceiver
{
    public ConfirmCallback listener;

    public DGMActionTimeReceiver()
    {
        listener = null;
    }

    /**
     * Returns null when context is null, so callers must check the result before unregistering.
     */
    public static DGMActionTimeReceiver registerReceiver(Context context, ConfirmCallback listener)
    {
        String intentName = "DGMActionTimeReceiver";
        DGMActionTimeReceiver receiver;

        Logger2.verbose(intentName, "registerReceiver: context=" + (context == null ? "null" : context.getClass().getSimpleName()));

        if (context == null)
            Logger2.warn(intentName, "registerReceiver: WARN: context is null!");
        else {
            receiver = new DGMActionTimeReceiver();
            receiver.listener = listener;
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            return receiver;
        }
        return null;
    }

    public final void unregisterReceiver(Context context)
    {
        String intentName = "DGMActionTimeReceiver";

        Logger2.verbose(intentName, "unRegisterReceiver");

        // A null listener means unregistration already ran, so repeat calls end here without
        // touching the context.
        if (listener == null)
        {
            Logger2.verbose(intentName, "unRegisterReceiver: DEBUG: already unregistered!");
            return;
        }

        listener = null;
        // Unregistering a receiver the context does not hold throws IllegalArgumentException; any
        // exception is printed and dropped.
        try
        {
            context.unregisterReceiver(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String ACTION_TIME_TICK, intentName = "DGMActionTimeReceiver";

        Logger2.verbose(intentName, String.format("onReceive: context=%s, intent=%s",context == null ? "null" : context.getClass().getSimpleName(), intent));

        if (intent == null)
        {
            Logger2.warn(intentName, "onReceive: WARN: intent is null!");
            return;
        }

        ACTION_TIME_TICK = Intent.ACTION_TIME_TICK;

        // compareTo equal to zero is exact string equality; the null check keeps it from running
        // on an action-less intent.
        if (intent.getAction() != null && intent.getAction().compareTo(ACTION_TIME_TICK) == 0)
            if (listener != null)
                listener.onConfirm();
    }
}
