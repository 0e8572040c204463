/*
 * Holds a context along with a service reference, an int value, a counter and an enabled flag, all
 * public and starting as null, zero or false.
 */
package app.quareria.service;

import app.dialog.ContextHolderBase;

import android.content.Context;

import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceStatus extends ContextHolderBase {

    public ServiceStatus(Context context) {
        super(context);
    }

    public DGMService service = null;
    public int value = 0;
    public AtomicInteger counter = null;
    public boolean enabled = false;
}
