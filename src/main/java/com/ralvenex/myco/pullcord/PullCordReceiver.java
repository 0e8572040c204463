/*
 * Receives pull-cord attach and detach broadcasts and forwards them to the listener class named in
 * the application manifest. The listener is created lazily on the first notification, and each
 * callback is posted to the main thread.
 */
package com.ralvenex.myco.pullcord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * {@link BroadcastReceiver} for pull-cord attach and detach broadcasts. It forwards them
 * to the {@link PullCordListener} declared in the application manifest.
 */
public class PullCordReceiver extends BroadcastReceiver {

    private static final String ACTION_PULLCORD_ATTACHED = "com.ralvenex.myco.pullcord.action.ATTACHED";
    private static final String ACTION_PULLCORD_DETACHED = "com.ralvenex.myco.pullcord.action.DETACHED";
    /**
     * Cached for the lifetime of this receiver instance. If creation returns null, the field stays
     * null, and creation is tried again on the next broadcast.
     */
    private PullCordListener mPullCordListener;

    // Delivers one attach/detach notification to the listener.
    public static void dispatchNotification(boolean attached, PullCordListener listener, Context context) {
        deliverNotification(attached, listener, context);
    }

    private PullCordListener getListener(@NonNull Context context) {
        if (mPullCordListener == null)
            mPullCordListener = PullCord.createPullCordListener(context);
        return mPullCordListener;
    }

    private static void deliverNotification(
            boolean attached,
            PullCordListener listener,
            Context context) {
        // Exceptions from the listener are logged rather than thrown, so a failing callback does
        // not crash the main thread.
        try {
            if (attached)
                listener.onAttached(context);
            else
                listener.onDetached(context);
        } catch (Exception e) {
            Log.e(PullCord.LOG_TAG, "Uncaught exception in listener callback.", e);
        }
    }

    /**
     * Notify PullCordListener on the main thread
     */
    private void notifyListener(@NonNull Context context, boolean attached) {
        // Without a manifest listener, or if the listener cannot be created, the broadcast is
        // dropped.
        final PullCordListener listener = getListener(context);
        if (listener != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // The callback runs later on the main thread, after onReceive has returned.
            handler.post(() -> dispatchNotification(attached, listener, context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or any action other than the two handled here, is ignored.
        final String action = intent != null ? intent.getAction() : null;
        final boolean attached = ACTION_PULLCORD_ATTACHED.equals(action);
        final boolean detached = ACTION_PULLCORD_DETACHED.equals(action);
        if (attached) {
            notifyListener(context, true);
        } else if (detached) {
            notifyListener(context, false);
        }
    }
}
