package app.service.helper;

import android.os.Binder;

import com.dorsaza.app.digistatmobile.service.DGMService;

/**
 * Local binder that provides a reference to the {@link DGMService}
 * instance back to the client.
 */
public final class ServiceBinder extends Binder {

    public final DGMService service;

    public ServiceBinder(DGMService service) {
        super();
        // Returns the instance directly. DGMServiceConnection casts the IBinder back to this
        // class, which works only within the same process.
        this.service = service;
    }
}
