package com.ralvenex.myco.pullcord;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * PullCordListener receives notifications for PullCord hardware attach and detach.
 *
 * You must create an implementation of PullCordListener class and register it
 * with the application, as described in the {@link PullCord#getInstance}
 * documentation.
 *
 * @see #onAttached
 * @see #onDetached
 */
public interface PullCordListener {

    /**
     * Called after a PullCord hardware-attached notification
     * has been received.
     *
     * @param context The context of current running application.
     */
    void onAttached(@NonNull Context context);

    /**
     * Called after a PullCord detached notification has been received.
     *
     * @param context The context of current running application.
     */
    void onDetached(@NonNull Context context);
}
