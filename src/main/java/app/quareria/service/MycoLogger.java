/*
 * Keeps one shared logger that receives events through the EventLogger interface and runs a
 * background thread built from a DispatchRunnable. startLogging creates the instance only when a
 * context is given, or re-attaches a context to an existing instance that lost its own. It then
 * marks the logger as running and starts the thread if that thread is not alive.
 */
package app.quareria.service;

import app.dialog.ContextHolderBase;
import app.ui.util.DispatchRunnable;

import android.content.Context;

import com.ralvenex.myco.eventlog.AscomEventLog;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.EventLogger;
import util.LogHelper;

public final class MycoLogger extends ContextHolderBase implements EventLogger {

    public static MycoLogger instance;
    public static final Object lock = new Object();

    /**
     * Returns null only when no instance exists and the given context is null.
     */
    public static MycoLogger startLogging(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new MycoLogger(context);
                instance.instantiate();
            }
        } else if (instance.isContextGone()) {
            if (context != null)
                instance.attachContext(context);
        }

        if (instance == null)
            return null;

        return instance.startMyco3Logging();
    }

    public MycoLogger(Context context) {
        super(context);
    }

    public AscomEventLog eventLog;

    public boolean initialized;
    public AtomicBoolean running;
    public Thread loggerThread;
    public Vector pendingEntries;

    private void instantiate() {
        eventLog = null;

        initialized = false;
        running = new AtomicBoolean(false);
        loggerThread = null;

        pendingEntries = new Vector();

        eventLog = AscomEventLog.getInstance(getContext());
        // The thread is created here and started later in startMyco3Logging.
        loggerThread = new Thread(new DispatchRunnable(27, this));
    }

    private MycoLogger startMyco3Logging() {

        try {
            running.set(true);

            // A thread that has already finished cannot be started again, so start throws; the
            // catch logs that, and running stays true.
            if (!loggerThread.isAlive())
                loggerThread.start();
        } catch (Exception e) {
            LogHelper.logMessage("startMyco3Logging: ERR: ", e.getMessage(), "b");
        }

        return instance;
    }
}
