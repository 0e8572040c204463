/*
 * Implements MovementManager by forwarding each call to the MovementConnection that the
 * MovementDetectionHandler holds at that moment. The connection is read again on every call, so a
 * rebind done on the handler thread is picked up. The enable and disable methods return false when
 * there is no connection. The query methods throw ConnectionLostException both when there is no
 * connection and when the remote call throws RemoteException. connectProvider posts the provider
 * to the handler thread, which notifies it once the bind result is known.
 */
package com.ralvenex.myco.movement;

import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * The implementation of the {@link MovementManager} interface.
 *
 */
class MovementManagerImpl implements MovementManager {

    @NonNull
    private final MovementDetectionHandler mHandler;

    public MovementManagerImpl(@NonNull MovementDetectionHandler aHandler) {
        mHandler = aHandler;
    }

    // Private methods - in alphabetical order.

    @NonNull
    private MovementConnection getConnection() throws ConnectionLostException {
        // Null before the first bind completes, after a rebind clears it, or after the handler is
        // stopped.
        MovementConnection connection = mHandler.getMovementConnection();
        if (connection == null) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return connection;
    }

    // Public methods - in alphabetical order.

    public void connectProvider(@NonNull MovementManagerProvider aProvider) {
        // The provider is queued as a message. On the handler thread it is told true if already
        // bound, false if the initial bind failed, and otherwise kept until the service connects.
        mHandler.queueConnectMovementManager(aProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean disableManDown() {
        MovementConnection connection = mHandler.getMovementConnection();
        // Short-circuits: with no connection it returns false without a remote call.
        return connection != null && connection.disableManDown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean disableNoMovement() {
        MovementConnection connection = mHandler.getMovementConnection();
        return connection != null && connection.disableNoMovement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean enableManDown() {
        MovementConnection connection = mHandler.getMovementConnection();
        return connection != null && connection.enableManDown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean enableNoMovement() {
        MovementConnection connection = mHandler.getMovementConnection();
        return connection != null && connection.enableNoMovement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getManDownDetectionTimeout() throws ConnectionLostException {
        int result = -1;
        try {
            // getConnection throws ConnectionLostException before any remote call when there is no
            // connection, so that exception propagates unchanged.
            result = getConnection().getManDownDetectionTimeout();
        } catch (RemoteException ex) {
            // RemoteException becomes the same exception as a missing connection, so callers
            // handle one type; the original exception is not attached as a cause.
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNoMovementDetectionTimeout() throws ConnectionLostException {
        int result = -1;
        try {
            result = getConnection().getNoMovementDetectionTimeout();
        } catch (RemoteException ex) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isManDownEnabled() throws ConnectionLostException {
        boolean result = false;
        try {
            // Follows the same pattern as the timeout getters: no connection or a RemoteException
            // both surface as ConnectionLostException.
            result = getConnection().isManDownEnabled();
        } catch (RemoteException ex) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isManDownTriggered() throws ConnectionLostException {
        boolean result = false;
        try {
            result = getConnection().isManDownTriggered();
        } catch (RemoteException ex) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNoMovementEnabled() throws ConnectionLostException {
        boolean result = false;
        try {
            result = getConnection().isNoMovementEnabled();
        } catch (RemoteException ex) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNoMovementTriggered() throws ConnectionLostException {
        boolean result = false;
        try {
            result = getConnection().isNoMovementTriggered();
        } catch (RemoteException ex) {
            throw new ConnectionLostException("No connection to remote service.");
        }
        return result;
    }
}
