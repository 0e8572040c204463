/*
 * Forwards authentication state broadcasts to a DGMService, but only when the authenticated flag
 * changes. The service is held through a WeakReference, so once it has been collected, broadcasts
 * are logged and ignored. The static authenticated flag is shared by every instance and holds the
 * last forwarded state. It starts null, so the first readable state is always forwarded.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvenex.myco.authentication.AuthenticationIntents;
import com.ralvenex.myco.authentication.AuthenticationState;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.auth.AuthStateListener;

public class AuthStateReceiver extends BroadcastReceiver
{
    /**
     * Null until the first valid state arrives; being static, a new receiver instance does not
     * re-forward a state already delivered.
     */
    public static AtomicBoolean authenticated;
    public final WeakReference listenerRef;

    public AuthStateReceiver(DGMService authStateListener)
    {
        this.listenerRef = new WeakReference<>(authStateListener);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String intentName = "AuthStateReceiver";

        Logger2.verbose(intentName, String.format("onReceive: context=%s, intent=%s",
                context == null ? "null" : context.getClass().getSimpleName(), intent));

        // The raw reference is cast to AuthStateListener here and to DGMService at the call, so
        // the stored object must be both.
        AuthStateListener authStateListener = (AuthStateListener) this.listenerRef.get();
        if (authStateListener == null)
        {
            Logger2.warn(intentName, "Missing AuthStateListener - ignoring received authentication state change.");
            return;
        }

        AuthenticationState obtain = AuthenticationIntents.getAuthenticationStateFrom(intent);
        if (obtain == null)
        {
            Logger2.error(intentName, "Received unknown intent: " + intent);
            return;
        }

        // Example: first broadcast true sets the flag and forwards; a second true is skipped; a
        // later false updates the flag and forwards.
        if (AuthStateReceiver.authenticated == null)
        {
            AuthStateReceiver.authenticated = new AtomicBoolean(obtain.isAuthenticated());
            ((DGMService) authStateListener).onAuthenticationStateChanged(obtain);
        } else if (AuthStateReceiver.authenticated.get() != obtain.isAuthenticated())
        {
            AuthStateReceiver.authenticated.set(obtain.isAuthenticated());
            ((DGMService) authStateListener).onAuthenticationStateChanged(obtain);
        } else
            Logger2.debug(intentName, "onReceive: notification skipped");
    }
}
