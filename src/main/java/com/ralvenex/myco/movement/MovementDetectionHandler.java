package com.ralvenex.myco.movement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles events for {@link MovementDetectionService}.
 *
 */
class MovementDetectionHandler implements Handler.Callback, MovementConnectionListener {

    /**
     * Wait before a retried bind, used only after a failed bind with aRetry true. At 1000 ms, a
     * bind that keeps failing is tried at most once per second.
     */
    @VisibleForTesting
    static final int BIND_DELAY_MS = 1000;

    private static final Logger LOG = new Logger("MovementDetectionHandler");
    /**
     * Every acquire is capped at 10 s (1000 * 10 ms). A wakelock taken for an event that is never
     * handled, for example one dropped by stop(), still lapses after that.
     */
    private static final int WAKELOCK_TIMEOUT_MS = 1000 * 10;

    @NonNull
    private final Context mContext;
    @Nullable
    private final MovementListener mMovementListener;
    @NonNull
    private final List<MovementManagerProvider> mConnectingProviders = new ArrayList<>();

    @Nullable
    private Handler mHandler = null;
    @Nullable
    private MovementConnection mMovementConnection = null;
    @Nullable
    private PowerManager.WakeLock mMovementWakeLock = null;

    // This becomes true if the initial bind fails and the method notifyProviders() is called with aSuccess = false.
    private boolean mInitialBindFailed = false;

    /**
     * Creates a new instance
     * @param context required for bind / unbind
     * @param movementListener a nullable {@link MovementListener}, if not provided no events will be notified.
     */
    public MovementDetectionHandler(@NonNull Context context, @Nullable MovementListener movementListener) {
        mContext = context;
        mMovementListener = movementListener;
    }

    // Private methods - in alphabetical order

    private boolean acquireWakelockAndQueueEvent(String aEventName, @SuppressWarnings("SameParameterValue") int aWhat) {
        if (mMovementWakeLock != null) {
            mMovementWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        }

        boolean queued = false;
        if (mMovementListener == null) {
            LOG.e(aEventName + " - No MovementListener, client will not be notified.");
        } else if (mHandler != null) {
            queued = mHandler.sendEmptyMessage(aWhat);
        } else {
            LOG.e(aEventName + " - No handler. Won't queue anything.");
        }

        // If nothing is queued, release the wakelock if present
        if (!queued && mMovementWakeLock != null) {
            mMovementWakeLock.release();
        }
        return queued;
    }

    /**
     * With aRetry false (the initial bind), one failure marks mInitialBindFailed and tells waiting
     * providers false, with no retry. With aRetry true, a failure drops the connection and
     * schedules another attempt after BIND_DELAY_MS, repeating until a bind succeeds.
     */
    private void onHandleBindService(boolean aRetry) {
        LOG.d("onHandleBindService()");
        if (mMovementConnection == null) {
            mMovementConnection = createMovementConnection();
        }
        if (mMovementConnection.isBound()) {
            LOG.i("Already bound, doing nothing.");
        } else {
            if (!mMovementConnection.bind()) {
                if (aRetry) {
                    LOG.e("Can't bind to Extensions. Will try again in %d ms.", BIND_DELAY_MS);
                    // Dropped so that the next attempt builds a fresh connection instead of
                    // reusing the one that failed.
                    mMovementConnection = null;
                    mHandler.sendEmptyMessageDelayed(1, BIND_DELAY_MS);
                } else {
                    mInitialBindFailed = true;
                    notifyProviders(false);
                }
            }
        }
    }

    /**
     * There are three outcomes. If bound, the provider is answered true at once. If the initial
     * bind failed, it is answered false at once. Otherwise it is parked until notifyProviders()
     * reports a result.
     */
    private void onHandleConnectProvider(@NonNull MovementManagerProvider aProvider) {
        LOG.d("onHandleConnectProvider(aProvider = %s)", aProvider.toString());
        if (mMovementConnection != null && mMovementConnection.isBound()) {
            LOG.d("Bound! notifyConnected().");
            aProvider.notifyConnected(true);
        } else if (mInitialBindFailed) {
            aProvider.notifyConnected(false);
        } else {
            LOG.d("NOT Bound! Storing manager for later notification.");
            mConnectingProviders.add(aProvider);
        }
    }

    private void onHandleManDownDetected() {
        //noinspection Duplicates
        if (mMovementListener != null) {
            try {
                mMovementListener.onManDown(mContext.getApplicationContext());
            } catch (Throwable thr) {
                LOG.e(thr, "Uncaught exception in MovementListener.");
            }
        }
        // Pairs with the acquire in acquireWakelockAndQueueEvent(). It still runs when the
        // listener throws, because that exception is caught above.
        mMovementWakeLock.release();
    }

    private void onHandleManUpDetected() {
        //noinspection Duplicates
        if (mMovementListener != null) {
            try {
                mMovementListener.onManUp(mContext.getApplicationContext());
            } catch (Throwable thr) {
                LOG.e(thr, "Uncaught exception in MovementListener.");
            }
        }
        mMovementWakeLock.release();
    }

    /**
     * Message codes: 0 bind, 1 rebind, 2 service connected, 3 connect provider (obj is the
     * provider), 4 man-down, 5 man-up, 6 no-movement, 7 movement. The queue methods below send
     * these same numbers, so both sides must change together.
     */
    private boolean onHandleMessage(@NonNull final Message aMessage) {
        LOG.d("onHandleMessage(aMessage.what = %d)", aMessage.what);

        switch (aMessage.what) {
            case 0:
                onHandleBindService(false);
                return true;
            case 1:
                // The old connection is torn down first so onHandleBindService() creates a new
                // one. That bind retries on failure.
                onHandleUnbindService();
                onHandleBindService(true);
                return true;
            case 2:
                onHandleServiceConnected();
                return true;
            case 3:
                onHandleConnectProvider((MovementManagerProvider)aMessage.obj);
                return true;
            case 4:
                onHandleManDownDetected();
                return true;
            case 5:
                onHandleManUpDetected();
                return true;
            case 6:
                onHandleNoMovementDetected();
                return true;
            case 7: // Movement detected.
                onHandleMovementDetected();
                return true;
            default:
                return false;
        }
    }

    private void onHandleMovementDetected() {
        //noinspection Duplicates
        if (mMovementListener != null) {
            try {
                mMovementListener.onMovement(mContext.getApplicationContext());
            } catch (Throwable thr) {
                LOG.e(thr, "Uncaught exception in MovementListener.");
            }
        }
        mMovementWakeLock.release();
    }

    private void onHandleNoMovementDetected() {
        //noinspection Duplicates
        if (mMovementListener != null) {
            try {
                mMovementListener.onNoMovement(mContext.getApplicationContext());
            } catch (Throwable thr) {
                LOG.e(thr, "Uncaught exception in MovementListener.");
            }
        }
        mMovementWakeLock.release();
    }

    private void onHandleServiceConnected() {
        LOG.i("Connected, notifying connecting managers.");
        notifyProviders(true);
    }


    private void onHandleUnbindService() {
        LOG.d("onHandleUnbindService()");
        if (mMovementConnection != null) {
            mMovementConnection.unbind();
            mMovementConnection = null;
        } else {
            LOG.d("No connection, won't unbind.");
        }
    }

    // Methods visible for testing - in alphabetical order.

    /**
     * Creates a {@link MovementConnection}, used for testing.
     * @return a non-null {@link MovementConnection}
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    @VisibleForTesting
    public MovementConnection createMovementConnection() {
        return new MovementConnection(mContext, this);
    }

    /**
     * Creates a {@link android.os.PowerManager.WakeLock}, used for testing.
     * @return a non-null {@link android.os.PowerManager.WakeLock}
     */
    @NonNull
    @VisibleForTesting
    @SuppressLint("WakelockTimeout")
    public PowerManager.WakeLock createWakeLock() {
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        //noinspection ConstantConditions
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MovementDetectionService:MovementEvent");
    }

    /**
     * Get hold of the {@link Looper} used for testing.
     * @return the {@link Looper} used by the handler, or null
     */
    @Nullable
    @VisibleForTesting
    public Looper getLooper() {
        Looper looper = null;
        if (mHandler != null) {
            looper = mHandler.getLooper();
        }
        return looper;
    }

    /**
     * Gets the underlying {@link MovementConnection} object, can be used to check the remote connection
     * @return the {@link MovementConnection}, or null if not bound yet
     */
    @Nullable
    public MovementConnection getMovementConnection() {
        return mMovementConnection;
    }

    // Methods in interface Handler.Callback - in alphabetical order

    /**
     * Handle a {@link Message}, public only to support Handler.Callback interface, not expected to be used directly.
     * @param aMessage a {@link Message}
     * @return true if handled, false otherwise
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean handleMessage(Message aMessage) {
        // Any Throwable is caught so one failing step cannot end the handler thread. Such a
        // message is reported as not handled.
        try {
            return onHandleMessage(aMessage);
        } catch (Throwable thr) {
            LOG.e(thr, "Uncaught exception in handler.");
            return false;
        }
    }

    // Public methods - in alphabetical order

    /**
     * Iterate over all {@link #mConnectingProviders} and tell them the result of the bind operation
     * @param aSuccess true to signal successfully bound, false otherwise
     */
    public void notifyProviders(boolean aSuccess) {
        // Each waiting provider hears the result exactly once. The list is then cleared so a later
        // result does not notify it again.
        for (MovementManagerProvider provider : mConnectingProviders) {
            provider.notifyConnected(aSuccess);
        }
        mConnectingProviders.clear();
    }

    // Methods in interface MovementConnectionListener - in alphabetical order

    /**
     * Service binding is dead.
     */
    @Override
    public void onBindingDied() {
        LOG.w("MovementConnection - onBindingDied, trying to rebind.");
        // The rebind runs on the handler thread, like every other change to the connection.
        queueRebindService();
    }

    /**
     * Service binding is not available.
     */
    @Override
    public void onNullBinding() {
        LOG.w("MovementConnection - onNullBinding, binding is not supported.");
    }

    /**
     * Called when connected to the service.
     */
    @Override
    public void onServiceConnected() {
        LOG.i("MovementConnection - onServiceConnected");
        queueServiceConnected();
    }

    /**
     * Called when the connection with the service is disconnected.
     */
    @Override
    public void onServiceDisconnected() {
        // Nothing is queued here and the connection object is kept as it is.
        LOG.w("MovementConnection - onServiceDisconnected, waiting for it to be reconnected.");
    }

    /**
     * Queue an bind to service event
     * @param aDelay true to delay bind by {@value #BIND_DELAY_MS} ms, false to bind as fast as possible
     */
    public void queueBindService(boolean aDelay) {
        LOG.d("queueBindService(aDelay = %b)", aDelay);
        if (mHandler != null) {
            if (aDelay) {
                // A delayed bind leaves earlier pending binds in place. Extra ones do nothing once
                // the connection reports bound. An immediate bind removes pending binds first, so
                // only one runs.
                mHandler.sendEmptyMessageDelayed(0, BIND_DELAY_MS);
            } else {
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessage(0);
            }
        } else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queue an event to connect a {@link MovementManagerProvider}
     * @param aProvider the {@link MovementManagerProvider} that is connecting
     */
    public void queueConnectMovementManager(@NonNull MovementManagerProvider aProvider) {
        LOG.d("queueConnectMovementManager(aProvider = %s)", aProvider.toString());
        if (mHandler != null) {
            // The provider travels as msg.obj and is cast back in case 3.
            Message msg = mHandler.obtainMessage(3, aProvider);
            msg.sendToTarget();
        } else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queue an man-down event, will acquire a {@link android.os.PowerManager.WakeLock} until end of service call.
     * @return true if event is queued, false otherwise
     */
    public boolean queueManDownDetected() {
        LOG.d("queueManDownDetected()");
        return acquireWakelockAndQueueEvent("Man-down", 4);
    }

    /**
     * Queue man-up event, will acquire a {@link android.os.PowerManager.WakeLock} until end of service call.
     * @return true if event is queued, false otherwise
     */
    public boolean queueManUpDetected() {
        LOG.d("queueManUpDetected()");
        return acquireWakelockAndQueueEvent("Man-up", 5);
    }

    /**
     * Queue movement event, will acquire a {@link android.os.PowerManager.WakeLock} until end of service call.
     * @return true if event is queued, false otherwise
     */
    public boolean queueMovementDetected() {
        LOG.d("queueMovementDetected()");
        return acquireWakelockAndQueueEvent("Movement", 7);
    }

    /**
     * Queue an no-movement event, will acquire a {@link android.os.PowerManager.WakeLock} until end of service call.
     * @return true if event is queued, false otherwise
     */
    public boolean queueNoMovementDetected() {
        LOG.d("queueNoMovementDetected()");
        return acquireWakelockAndQueueEvent("No-movement", 6);
    }

    /**
     * Queue a rebind service as soon as possible event
     */
    public void queueRebindService() {
        LOG.d("queueRebindService()");
        if (mHandler != null) {
            mHandler.sendEmptyMessage(1);
        } else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queue a service connected event
     */
    public void queueServiceConnected() {
        LOG.d("queueServiceConnected()");
        if (mHandler != null) {
            mHandler.sendEmptyMessage(2);
        } else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Starts the component, must be called by {@link MovementDetectionService}
     */
    public void start() {
        // All events run in order on this one background thread. The handler and wakelock exist
        // only after start(); queue calls made before then are logged and dropped.
        HandlerThread handlerThread = new HandlerThread("MovementDetectionServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
        mMovementWakeLock = createWakeLock();
    }

    /**
     * Stops the component, must be called by {@link MovementDetectionService}
     */
    public void stop() {
        // Pending messages are removed, then the looper quits and its thread is joined. This way
        // no handler step runs while the connection is unbound below. The handler is cleared even
        // if the join is interrupted.
        if (mHandler != null) {
            Looper looper = mHandler.getLooper();
            mHandler.removeCallbacksAndMessages(null);
            try {
                looper.quit();
                looper.getThread().join();
                mHandler = null;
            } catch (InterruptedException ex) {
                mHandler = null;
            }
        } else {
            LOG.w("No handler, can't stop.");
            // Without a handler, the connection is left untouched.
            return;
        }
        if (mMovementConnection != null) {
            mMovementConnection.unbind();
            mMovementConnection = null;
        }
    }
}
