/*
 * Runnable that processQueueAsync starts on a new thread; it runs one processQueue pass and logs
 * any exception instead of rethrowing it.
 */
package com.dorsaza.app.digistatmobile.clinicallog;

import app.archive.Logger2;

class DGMCLEventsQueue$1 implements Runnable {

    public final DGMCLEventsQueue queue;

    public DGMCLEventsQueue$1(DGMCLEventsQueue pQueue) {
        super();
        queue = pQueue;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {

            DGMCLEventsQueue.processQueue(queue);
            return;
        } catch (Exception e) {
            Logger2.error("DGMCLEventsQueue", "Error processing Clinical Log queue!!!");
            
        }
    }
}
