/*
 * Owns the client side of the binding to DGMService for one activity. bindToService starts and
 * binds the service, the DGMServiceConnection fills in service and serviceBound when the system
 * connects, and unbindFromService releases the binding and informs the internal listener. Listener
 * fields must be assigned before binding, since the connection copies them into the service only
 * on connect. The module accessors and login checks read from the bound service's module registry.
 */
package app.service.helper;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import app.dialog.ContextHolderBase;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.archive.Logger2;
import app.error.ErrorInfo;

import app.modules.ModuleManager;

import utils.ToastUtils;

import socket.pool.ConnectionDesc;

public final class ServiceBindingHelper extends ContextHolderBase {

    // The service instance (if bound).
    public DGMService service;

    // The listener that is passed to the service when it is bound.
    public ComponentActivity serviceListener;

    // The base activity that is passed to the service when it is bound.
    public BaseActivity baseListener;
    
    // The listener that will receive notifications from this helper.
    public ComponentActivity internalListener;

    // Whether the DGMService instance is bound.
    public boolean serviceBound;

    public ConnectionDesc sessionParams;

    public final static int DEFAULT_STATE = 0;

    public final DGMServiceConnection connection;

    public ServiceBindingHelper(ComponentActivity context) {
        super(context);

        // Default values:
        this.service = null;
        this.serviceListener = null;
        this.baseListener= null;
        this.internalListener = null;
        this.serviceBound = false;
        this.sessionParams = null;

        // Initialize the connection object.
        this.connection = new DGMServiceConnection(this);

        Logger2.verbose("o", "helper created.");
    }

    public String savedName;

    // Public methods:
    public final void bindToService() {
        Logger2.verbose("o", "bindToService");

        // The same explicit intent goes to ToastUtils.startService and to bindService;
        // BIND_AUTO_CREATE lets the bind create the service if it is not already running.
        Intent intent = new Intent(this.getContext(), DGMService.class);
        ToastUtils.startService(this.getContext(), intent);
        this.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public final void unbindFromService() {
        Logger2.verbose("o", "unbindFromService: isServiceBound=" + serviceBound + ", connection=" + connection);
        // Unbinding is attempted only while serviceBound is true, so a second call takes the else
        // branch and reports "unbind failed" instead of calling unbindService again, which would
        // throw for a connection that is not bound.
        if ( (connection != null) && serviceBound) {
            this.getContext().unbindService(connection);
            // Android does not call onServiceDisconnected after unbindService, so service keeps
            // its reference.
            serviceBound = false;
            // A regular unbind reports null to the internal listener, whereas a failed one reports
            // an error.
            if ( internalListener != null ) {
                ((ConnectionListener)internalListener).onServiceUnbound(null);
            }

        } else {
            Logger2.verbose("o", "unbindFromService: WARN: No connection or service not bound!");
            if (internalListener != null)
                ((ConnectionListener) internalListener).onServiceUnbound(new ErrorInfo("unbind failed", 0));
        }
    }

    /**
     * Requires a bound helper, because service is dereferenced directly here, unlike in
     * getUserModule.
     */
    public final DomainModule getDomainModule() {
        return (DomainModule) this.service.moduleRegistry.getModule("Domain");
    }

    /**
     * Returns null when no service is bound or the service has no module registry, and otherwise
     * whatever the registry holds under "User".
     */
    public final UserModule getUserModule() {
        ModuleManager moduleManager;
        if (this.service == null)
            moduleManager = null;
        else
            moduleManager = this.service.moduleRegistry;
        if (moduleManager == null)
            return null;
        return (UserModule) moduleManager.getModule("User");
    }

    /**
     * True only when a User module is reachable and its isStartTimePending check passes, so
     * without a bound service this is false.
     */
    public final boolean isLoggedIn() {
        UserModule userModule = getUserModule();
        return (userModule != null) && (userModule.isStartTimePending());
    }

    /**
     * Treats a non-empty lastUsername as a token; null and empty both give false. It needs a bound
     * service that has a User module.
     */
    public final boolean hasUserToken() {
        String lastUsername = getUserModule().lastUsername;
        if ((lastUsername != null) && !lastUsername.isEmpty())
            return true;
        else
            return false;
    }
}
