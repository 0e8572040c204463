package com.ralvenex.myco.movement;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Provides an instance of {@link MovementManager} through a {@link MovementManagerReceiver}.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class MovementManagerProvider {

    private static final Logger LOG = new Logger("MovementManagerProvider");
    /**
     * LOCK serialises creation of the shared provider. Per-instance state is guarded by the
     * mReceivers monitor instead.
     */
    private static final Object LOCK = new Object();

    /**
     * Implement this interface to receive the obtained instance of {@link MovementManager}.
     * Client should always execute any remote call asynchronously, as for example:
     *
     * class MyClient implements MovementManagerReceiver {
     *
     *     ...
     *
     *     public void onReceiveMovementManager(MovementManager aMovementManager) {
     *         mMovementManager = aMovementManager;
     *         mExecutor.execute(new MovementManagerWorker(mMovementManager));
     *     }
     *
     *     ...
     * }
     *
     * class MovementManagerWorker implements Runnable {
     *
     *     @Nullable
     *     private final MovementManager mMovementManager;
     *
     *     MovementManagerWorker(@Nullable MovementManager aMovementManager) {
     *         mMovementManager = aMovementManager;
     *     }
     *
     *     public void run() {
     *         if (mMovementManager == null) {
     *             return;
     *         }
     *         try {
     *             boolean noMovement = mMovementManager.isNoMovementTriggered();
     *             if (noMovement) {
     *                 // Perform some action
     *             }
     *         } catch (ConnectionLostException e) {
     *             // Manage the exception, for ex. log
     *         }
     *     }
     *
     * }
     */
    @SuppressWarnings("unused") // methods must be implemented
    public interface MovementManagerReceiver {

        /**
         * Called with the connected {@link MovementManager}.
         * @param aMovementManager a non-null and connected {@link MovementManager}
         */
        void onReceiveMovementManager(@NonNull MovementManager aMovementManager);

        /**
         * Is called when the movement service could not be bound, no remote calls should be made at this time.
         */
        void onNotSupported();
    }

    /**
     * Held only weakly. Once the provider is collected, the next getMovementManager() creates a
     * new one and binds again.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @SuppressLint("StaticFieldLeak")
    private static WeakReference<MovementManagerProvider> sCachedInstance = null;

    /**
     * FIFO of receivers still waiting for a result. Each receiver is polled, and so notified,
     * once.
     */
    @NonNull
    private final Queue<MovementManagerReceiver> mReceivers = new LinkedList<>();

    @Nullable
    private MovementManagerImpl mMovementManager = null;

    /**
     * Clears the cached instance of {@link MovementManagerProvider}
     */
    @VisibleForTesting
    public static void clearCachedInstance() {
        if (sCachedInstance != null) {
            sCachedInstance.clear();
        }
    }

    /**
     * Get hold of the cached instance of {@link MovementManagerProvider}
     * @return a possibly null {@link MovementManagerProvider}
     */
    @Nullable
    @VisibleForTesting
    public static MovementManagerProvider getCachedInstance() {
        MovementManagerProvider instance = null;
        if (sCachedInstance != null) {
            instance = sCachedInstance.get();
        }
        return instance;
    }

    /**
     * Creates an instance of {@link MovementManagerProvider} and binds locally to {@link MovementDetectionService}
     * @param aContext an instance of the {@link Context} used to bind the service
     * @param aReceiver the {@link MovementManagerReceiver} that will receive the obtained instance
     */
    private MovementManagerProvider(@NonNull final Context aContext, @NonNull MovementManagerReceiver aReceiver) {
        // The first receiver is queued before binding, so the connection callback finds it
        // waiting.
        @SuppressWarnings("ConstantConditions")
        Object obj = mReceivers;
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (obj) {
            mReceivers.add(aReceiver);
        }
        // The application context is used so the binding is not tied to the caller's component.
        Context context = aContext.getApplicationContext();
        MovementDetectionService.bindLocally(context, new ServiceConnection() {
            public void onServiceConnected(ComponentName aName, IBinder aService) {
                LOG.i("onServiceConnected - locally bound");
                MovementDetectionHandler handler = MovementDetectionService.fromLocalBinder(aService);
                if (handler != null) {
                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (mReceivers) {
                        //noinspection ConstantConditions
                        mMovementManager = new MovementManagerImpl(handler);
                        mMovementManager.connectProvider(MovementManagerProvider.this);
                    }
                } else {
                    LOG.e("Can't get locally bound service. This should not be possible!");
                }
            }

            public void onServiceDisconnected(ComponentName aName) {
                LOG.w("Local service disconnected. Did not expect that..");
            }
        });
    }

    // Private methods - in alphabetical order.

    private void getInstance(@NonNull MovementManagerReceiver aReceiver) {
        //noinspection ConstantConditions
        Object obj = mReceivers;
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (obj) {
            // When already connected, the provider is connected again, and that result goes to
            // every queued receiver, this one included. Otherwise the receiver waits for the local
            // binding.
            mReceivers.add(aReceiver);
            if (mMovementManager != null) {
                mMovementManager.connectProvider(this);
            } else {
                LOG.d("No local binding yet, waiting for it.");
            }
        }
    }

    // Public methods - in alphabetical order.

    /**
     * Get hold of the {@link MovementManager} using a {@link Context} and a {@link MovementManagerReceiver}.
     * The work is asynchronous, the result is delivered to the receiver.
     * @param aContext an instance of the {@link Context} used to bind the service
     * @param aReceiver the {@link MovementManagerReceiver} that will receive the obtained instance
     */
    public static void getMovementManager(@NonNull Context aContext, @NonNull MovementManagerReceiver aReceiver) {
        // Checking and creating under LOCK means concurrent callers share one provider and one
        // binding.
        synchronized (LOCK) {
            MovementManagerProvider mgr = getCachedInstance();
            if (mgr == null) {
                sCachedInstance = new WeakReference<>(new MovementManagerProvider(aContext, aReceiver));
            } else {
                LOG.i("Returning the cached instance.");
                mgr.getInstance(aReceiver);
            }
        }
    }

    /**
     * Iterate over all {@link #mReceivers} and tell them the result of the bind operation
     * @param aSuccess true to signal successfully bound, false otherwise
     */
    public void notifyConnected(boolean aSuccess) {
        //noinspection ConstantConditions
        Object obj = mReceivers;
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (obj) {
            // The queue is drained under its lock, so receivers added meanwhile wait for the next
            // result. mMovementManager is set before any connect request is posted, so it is
            // non-null on success. In the shown callers this runs on the handler thread, which is
            // why remote calls belong on another thread.
            for (MovementManagerReceiver receiver = mReceivers.poll(); receiver != null; receiver = mReceivers.poll()) {
                try {
                    if (aSuccess) {
                        //noinspection ConstantConditions
                        receiver.onReceiveMovementManager(mMovementManager);
                    } else {
                        receiver.onNotSupported();
                    }
                } catch (Throwable thr) {
                    // A failing receiver is logged and the rest are still notified.
                    LOG.e(thr, "Uncaught exception in callback.");
                }
            }
        }
    }

}
