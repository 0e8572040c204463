/*
 * Receives the binding callbacks for the service and copies their outcome into the shared
 * ServiceBindingHelper. On connect it takes the service from the local binder, hands it the
 * helper's two activity listeners, marks the helper bound and informs the internal listener. On
 * disconnect it clears the service and the flag and reports a "disconnected" error. The helper's
 * listener fields have to be set before binding, because they are copied only at connect time.
 */
package app.service.helper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.archive.Logger2;
import app.error.ErrorInfo;

import identity.ui.TaskRunner;

/**
 * Observe the lifecycle of the service and manage the binding status.
 */
public final class DGMServiceConnection implements ServiceConnection {

    public final ServiceBindingHelper helper;

    public DGMServiceConnection(ServiceBindingHelper helper) {
        this.helper = helper;
    }

    // Called when the service is bound.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Logger2.verbose("o", String.format("onServiceConnected: serviceListener=%s, internalListener=%s",
                helper.serviceListener != null ? helper.serviceListener.getClass().getSimpleName() : null,
                helper.internalListener != null ? helper.internalListener.getClass().getSimpleName() : null));
        // The cast holds only for the in-process ServiceBinder; any other binder type would throw
        // ClassCastException here.
        ServiceBinder localBinder = (ServiceBinder) binder;
        helper.service = localBinder.service;
        helper.service.boundActivity = helper.serviceListener;
        helper.service.baseActivity = helper.baseListener;
        helper.serviceBound = true;

        if (helper.internalListener != null)
            ((ConnectionListener) helper.internalListener).onServiceBound(null);

        new Handler(Looper.getMainLooper()).post(new TaskRunner(13, this));

        helper.service.syncLocalStacktraces();

        // Installed after the service reference and listeners are in place, so failure toasts can
        // reach the service context through this connection's helper.
        helper.service.authorizationListener = new AuthorizationFailureListener(this);
    }

    // Called when the service is unbound.
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Logger2.verbose("o", "onServiceDisconnected");
        helper.service = null;
        helper.serviceBound = false;
        if (helper.internalListener != null)
            ((ConnectionListener) helper.internalListener).onServiceUnbound(new ErrorInfo("disconnected", 0));
    }
}
