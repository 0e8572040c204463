/*
 * Forwards an elapsed-time update to the bound activity, passing the timestamp as the elapsed
 * value and the flag as the reclaimable indicator; nothing happens when no activity is bound.
 */
package app.service.helper;

import com.dorsaza.app.digistatmobile.service.DGMService;

public final class ListenerCallTask implements Runnable {

    public final DGMService service;
    public final boolean flag;
    public final long timestamp;

    public ListenerCallTask(DGMService service, boolean flag, long timestamp) {
        this.service = service;
        this.flag = flag;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        if ( service.boundActivity != null ) {
            ((DGMServiceListener) service.boundActivity).onElapsedUpdate(timestamp, flag);
        }
    }
}
