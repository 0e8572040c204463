/*
 * Runnable whose run method does nothing.
 */
package app.quareria.service;

public final class NoOpRunnable implements Runnable {

    @Override
    public void run() {
        //do nothing...
    }
}
