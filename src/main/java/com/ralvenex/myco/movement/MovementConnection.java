package com.ralvenex.myco.movement;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * Binding to the device's movement service. Switching a detection on or off reports false when
 * the service is not bound or the call fails; reading a state throws RemoteException then.
 */
class MovementConnection extends MovementServiceConnection<IMovementService> {
    private static final Logger LOG = new Logger("MovementConnection");

    public MovementConnection(@NonNull Context context, @NonNull MovementConnectionListener listener) {
        super(context, listener, IMovementService.class);
    }

    @Override
    public IMovementService getStub(@NonNull final IBinder binder) {
        return IMovementService.Stub.asInterface(binder);
    }

    public boolean disableManDown() {
        try {
            return validate(getService()).disableManDown();
        } catch (RemoteException ex) {
            LOG.e(ex, "disableManDown failed.");
            return false;
        }
    }

    public boolean disableNoMovement() {
        try {
            return validate(getService()).disableNoMovement();
        } catch (RemoteException ex) {
            LOG.e(ex, "disableNoMovement failed.");
            return false;
        }
    }

    public boolean enableManDown() {
        try {
            return validate(getService()).enableManDown();
        } catch (RemoteException ex) {
            LOG.e(ex, "enableManDown failed.");
            return false;
        }
    }

    public boolean enableNoMovement() {
        try {
            return validate(getService()).enableNoMovement();
        } catch (RemoteException ex) {
            LOG.e(ex, "enableNoMovement failed.");
            return false;
        }
    }

    public int getManDownDetectionTimeout() throws RemoteException {
        return validate(getService()).getManDownDetectionTimeout();
    }

    public int getNoMovementDetectionTimeout() throws RemoteException {
        return validate(getService()).getNoMovementDetectionTimeout();
    }

    public boolean isManDownEnabled() throws RemoteException {
        return validate(getService()).isManDownEnabled();
    }

    public boolean isManDownTriggered() throws RemoteException {
        return validate(getService()).isManDownTriggered();
    }

    public boolean isNoMovementEnabled() throws RemoteException {
        return validate(getService()).isNoMovementEnabled();
    }

    public boolean isNoMovementTriggered() throws RemoteException {
        return validate(getService()).isNoMovementTriggered();
    }
}
