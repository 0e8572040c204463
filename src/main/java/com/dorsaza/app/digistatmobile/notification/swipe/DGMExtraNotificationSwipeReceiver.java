package com.dorsaza.app.digistatmobile.notification.swipe;

import app.archive.Logger2;

import android.content.Context;
import android.content.Intent;

import app.notification4.NotificationCallback;

import app.listener.EventListener;

public class DGMExtraNotificationSwipeReceiver extends DGMNotificationSwipeReceiver
{

    public DGMExtraNotificationSwipeReceiver(Context context, String actionFilter, EventListener listener)
    {
        super(context, actionFilter, listener);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action, intentName = "DGMExtraNotificationSwipeReceiver";

        if (intent == null)
            return;

        // if an intent is coming, it is because system completed removal of Notification (== click x)
        action = intent.getAction();
        // Any action that contains the filter matches here, while the base class needs an exact
        // case-insensitive match.
        if (action.contains(actionFilter))
        {
            if (listener != null)
            {
                // An intent carrying "SwipeExtra" cancels the notification with that id through the
                // callback's controller instead of onDismissed. Without the extra it is a plain
                // dismissal.
                if (intent.hasExtra("SwipeExtra"))
                {
                    int value = intent.getIntExtra("SwipeExtra", 0);
                    // When the extra is present the listener must be a NotificationCallback, or
                    // this cast throws.
                    NotificationCallback callback = (NotificationCallback) listener;
                    int intValue = Integer.valueOf(Integer.toString(value));
                    callback.controller.dispatchNotificationCancel(intValue);
                    Logger2.verbose(intentName, "onReceive: notification with extra data " + value);
                } else
                    listener.onDismissed();
            }
            // Logged for every matching action, even when the listener is null.
            Logger2.verbose(intentName, "onReceive: notification dismissed");
        } else
            Logger2.verbose(intentName, "onReceive: wrong intent action " + action);
    }
}
