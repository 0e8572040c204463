/*
 * Reports a broadcast whose action matches a configured string to an EventListener as a
 * notification dismissal. A caller builds it with a context, the action and a listener, then calls
 * startTracking to register it for that action and stopTracking to unregister it. On API 33 and
 * later registration goes through ReceiverRegistration; earlier versions call registerContext
 * directly. The extra-swipe subclass overrides onReceive to match by substring and to cancel by
 * id.
 */
package com.dorsaza.app.digistatmobile.notification.swipe;

import app.archive.Logger2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.listener.EventListener;
import app.receiver.ReceiverRegistration;

public class DGMNotificationSwipeReceiver extends WakefulBroadcastReceiver
{
    public final String actionFilter;
    public EventListener listener;
    public Context context;

    public DGMNotificationSwipeReceiver(Context context, String actionFilter, EventListener listener)
    {
        this.actionFilter = actionFilter;
        this.listener = listener;
        this.context = context;
    }

    public final void startTracking()
    {
        Logger2.debug("DGMNotificationSwipeReceiver", "startTracking");
        if (Build.VERSION.SDK_INT >= 33)
            ReceiverRegistration.register(context, this, new IntentFilter(actionFilter));
        else
            context.registerReceiver(this, new IntentFilter(actionFilter));
    }

    /**
     * Must follow startTracking; it nulls context and listener, so this instance cannot be started
     * or stopped again afterwards.
     */
    public final void stopTracking()
    {
        Logger2.debug("DGMNotificationSwipeReceiver", "stopTracking");
        context.unregisterReceiver(this);
        context = null;
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action, intentName = "DGMNotificationSwipeReceiver";

        if (intent == null)
            return;

        // if an intent is coming, it is because system completed removal of Notification (== click x)
        action = intent.getAction();
        // The match ignores case, so an action differing only in letter case still counts as a
        // dismissal.
        if (action.equalsIgnoreCase(actionFilter))
        {
            if (listener != null)
                listener.onDismissed();
            Logger2.verbose(intentName, "onReceive: notification dismissed");
        } else
            Logger2.verbose(intentName, "onReceive: wrong intent action " + action);
    }
}
