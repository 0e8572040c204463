/*
 * Binds to one fixed remote service component and keeps the typed interface taken from its binder,
 * passing each connection event on to a listener. bind() builds an explicit intent whose action is
 * the interface class's name and asks the context to bind with auto-create. The platform then
 * calls onServiceConnected, where the subclass's getStub turns the raw binder into T; that value
 * is stored before the listener is told. Disconnecting and unbind() both reset the stored
 * interface to null, so isBound() and getService() follow the latest event, and validate() turns a
 * missing interface into a RemoteException.
 */
package com.ralvenex.myco.movement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Subclasses supply getStub, which decides how a raw binder becomes the typed interface T.
 */
abstract class MovementServiceConnection<T extends IInterface> implements ServiceConnection {
    private static final Logger LOG = new Logger("MovementConnection");

    private static final String COMPONENT_PACKAGE = "com.ralvenex.myco.extensions";
    private static final String COMPONENT_CLASS = "com.ralvenex.myco.extensions.service.MovementService";

    private final @NonNull Context mContext;
    private final @NonNull MovementConnectionListener mConnectionListener;
    private final @NonNull Class<T> mInterfaceClass;
    /**
     * Null until onServiceConnected stores a stub, and set back to null on disconnect or unbind;
     * isBound() is derived from it.
     */
    private T mService;

    public MovementServiceConnection(@NonNull Context context, @NonNull MovementConnectionListener listener, @NonNull Class<T> clazz) {
        mContext = context;
        mConnectionListener = listener;
        mInterfaceClass = clazz;
    }

    private synchronized void setService(@Nullable T service) {
        mService = service;
    }

    /**
     * With BIND_AUTO_CREATE the platform may create the service to satisfy the bind; a false
     * result means the bind was not made.
     */
    public boolean bind(@NonNull final Intent i, @NonNull ServiceConnection connection) {
        return mContext.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public @NonNull String getComponentClass() {
        return COMPONENT_CLASS;
    }

    public @NonNull String getComponentPackage() {
        return COMPONENT_PACKAGE;
    }

    public @Nullable T getService() {
        return mService;
    }

    /**
     * Called once for each onServiceConnected with the binder the service returned; the result
     * becomes the stored service.
     */
    abstract public T getStub(@NonNull final IBinder binder);

    public boolean isBound() {
        return mService != null;
    }

    @Override
    public final void onBindingDied(final ComponentName name) {
        // Only logs and forwards to the listener; the stored service is left as it was.
        LOG.d("onBindingDied %s", mInterfaceClass.getSimpleName());
        mConnectionListener.onBindingDied();
    }

    @Override
    public final void onNullBinding(final ComponentName name) {
        LOG.d("onNullBinding %s", mInterfaceClass.getSimpleName());
        mConnectionListener.onNullBinding();
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        LOG.i("Bound to %s via %s", getComponentPackage(), mInterfaceClass.getSimpleName());
        // The stub is stored before the listener fires, so a listener that calls getService() gets
        // a non-null value.
        setService(getStub(binder));
        mConnectionListener.onServiceConnected();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        LOG.i("onServiceDisconnected %s", mInterfaceClass.getSimpleName());
        // Cleared before notifying, so isBound() is already false inside the listener callback.
        setService(null);
        mConnectionListener.onServiceDisconnected();
    }

    public void unbind() {
        LOG.d("unbind() - " + mInterfaceClass.getSimpleName());
        // The service is cleared even when unbindService throws. The platform throws
        // IllegalArgumentException for a connection that is not registered, and in that case the
        // listener is not notified.
        setService(null);
        try {
            mContext.unbindService(this);
            mConnectionListener.onServiceDisconnected();
        }
        catch (IllegalArgumentException exception) {
            LOG.d("Already unbound");
        }
    }

    /**
     * Lets a caller write validate(getService()) and get a RemoteException instead of a null when
     * there is no connection; a non-null argument is returned unchanged.
     */
    public @NonNull T validate(@Nullable final T iface) throws RemoteException {
        if (iface == null) {
            throw new RemoteException("No connection to remote service.");
        }

        return iface;
    }

    public boolean bind() {
        boolean success = false;
        LOG.d("bind() - " + mInterfaceClass.getSimpleName());
        final Intent intent = new Intent(mInterfaceClass.getName());
        // setClassName makes the intent explicit, so only the fixed package and class set above
        // are targeted.
        intent.setClassName(getComponentPackage(), getComponentClass());
        try {
            success = bind(intent, this);
            if (!success) {
                LOG.e("Failed to bind " + intent.getAction() + " to " + intent.getComponent());
            }
        }
        catch (SecurityException exception) {
            LOG.e("Missing permission. Cannot connect to service.");
        }
        return success;
    }
}
