package com.ralvenex.myco.pullcord;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PullCord {

    static final String LOG_TAG = "PullCord";

    private static final String PULLCORD_HARDWARE_FEATURE = "com.ralvenex.hardware.PULLCORD";

    private static final String PULLCORD_LISTENER_KEY = "com.ralvenex.myco.pullcord.PULLCORD_LISTENER";

    private static final String PULLCORD_PACKAGE = "com.ralvenex.myco.extensions";
    private static final String PULLCORD_SERVICE_CLASS = "com.ralvenex.myco.extensions.service.PullCordService";

    /**
     * Weak, so the instance can be collected once no client holds it. getInstance then creates and
     * binds a new one.
     */
    private static WeakReference<PullCord> sCachedInstance;

    @NonNull
    private final Context mContext;
    //service to get pull cord state
    private IPullCord mPullCordService = null;
    private boolean mBound = false;

    private final Queue<PullCordReceiver> mPullCordReceivers = new ConcurrentLinkedQueue<>();
    /**
     * Field writes here take the PullCord.class lock, which is the same monitor as the static
     * synchronized getInstance.
     */
    private final ServiceConnection mServiceConnection =
            new ServiceConnection() {

                @Override
                public void onBindingDied(ComponentName componentName) {
                    Log.w(LOG_TAG, "Binding died, releasing connection.");
                    // Drops the connection and the cached instance, so the next getInstance binds
                    // again.
                    release();
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    synchronized (PullCord.class) {
                        mPullCordService = IPullCord.Stub.asInterface(binder);
                    }
                    deliverInstance();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (PullCord.class) {
                        mPullCordService = null;
                    }
                }
            };

    /**
     * Negative values are states in which the cord position could not be read.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PullCordStatus {
        int NOT_PRESENT = -2;
        int UNKNOWN = -1;
        int DETACHED = 0;
        int ATTACHED = 1;
        int UNAVAILABLE = -3;
    }

    /**
     * Listener for PullCord notifications.
     */
    public interface PullCordReceiver {

        /**
         * Called after the the pull cord client binds.
         *
         * @param pullCord A {@link PullCord} used to query pull cord status.
         */
        void onReceivePullCord(@NonNull PullCord pullCord);
    }

    // to avoid leaking activity context use application context brought by ContextWrapper to subcomponents
    private PullCord(@NonNull final Context context ) {
        // The application context outlives any activity, so the cached instance never holds an
        // activity.
        this.mContext = context.getApplicationContext();
    }

    // Hands the given instance to all queued receivers.
    public static void deliverPending(PullCord pullCord) {
        pullCord.drainReceivers();
    }

    /**
     * Binds to PullCord service.
     *
     * @return {@code true} in case of success, otherwise {@code false}
     */
    private boolean bind() {
        // Without the hardware feature, no bind is attempted.
        if (!isAvailable())
            return false;

        boolean bound = false;
        final Intent intent = new Intent(IPullCord.class.getName());
        intent.setClassName(PULLCORD_PACKAGE, PULLCORD_SERVICE_CLASS);
        try {
            bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mBound = bound;
        } catch (SecurityException securityException) {
            // A SecurityException leaves bound false, the same result as a refused bind.
            Log.e(LOG_TAG, "Missing permission. Cannot connect to service.");
        }
        if (!bound)
            mContext.unbindService(mServiceConnection);

        return bound;
    }

    /**
     * Reads the class name from the PULLCORD_LISTENER_KEY meta-data and creates a new instance on
     * every call. The class needs a public no-argument constructor and must implement
     * PullCordListener. Any failure returns null.
     */
    @Nullable
    public static PullCordListener createPullCordListener(@NonNull Context context) {
        String pullCordListenerClass = "";
        final PullCordListener listener;
        try {
            final ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                pullCordListenerClass = ai.metaData.getString(PullCord.PULLCORD_LISTENER_KEY);
                if (TextUtils.isEmpty(pullCordListenerClass)) {
                    Log.i(LOG_TAG,
                            "No " + PullCord.PULLCORD_LISTENER_KEY + " meta-data defined " +
                                    "in manifest. Client will NOT receive pull-cord callbacks.");
                    return null;
                }
                listener = (PullCordListener) Class
                        .forName(pullCordListenerClass)
                        .getConstructor()
                        .newInstance();
                return listener;
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException |
                InstantiationException | IllegalAccessException | ClassCastException |
                NoSuchMethodException | InvocationTargetException e) {
            Log.e(LOG_TAG, "Failed to instantiate class \"" + pullCordListenerClass + "\"\n\n"
                    + e.getMessage());
        }
        return null;
    }

    private void deliverInstance() {
        // Receivers always run on the main thread, in a later message.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> deliverPending(this));
    }

    /**
     * Get instance of PullCord object.<br><br>
     *
     * Use of <strong>static</strong> synchronized getInstance() method will help to establish
     * a binding connection PullCord server. PullCord may also be <strong>configured to send
     * notifications</strong> if it is attached/detached from PullCord hardware.<p>
     *
     * In order to receive PullCord changes listener should be set
     * inside application manifest file:
     *
     * <pre>{@code
     *  <meta-data
     *   android:name="com.ralvenex.myco.pullcord.PULLCORD_LISTENER"
     *   android:value="com.mycompany.MyCompanyPullcordListener" />
     * }</pre>
     *
     * @param context Cannot be null. To avoid a memory leak, it must be
     *                Application context, not an Activity context.
     * @param pullCordReceiver Listener for PullCord binding. Cannot be null.
     *
     * @see #PULLCORD_LISTENER_KEY
     */
    public static synchronized void getInstance(
            @NonNull final Context context,
            @NonNull final PullCordReceiver pullCordReceiver) {
        // A receiver added while the service is already connected is delivered right away.
        // Otherwise onServiceConnected delivers the queue.
        boolean isBound = false;
        PullCord instance = sCachedInstance != null ? sCachedInstance.get() : null;
        if (instance == null) {
            instance = new PullCord(context);
            isBound = !instance.bind();
            sCachedInstance = new WeakReference<>(instance);
        } else if (instance.mPullCordService != null || !instance.mBound) {
            isBound = true;
        }
        // The queue is concurrent because it is filled here and drained on the main thread.
        instance.mPullCordReceivers.add(pullCordReceiver);
        if (isBound)
            instance.deliverInstance();
    }

    /**
     * Each receiver is removed before it is called, so it runs once per registration. An exception
     * in one does not stop the rest.
     */
    private void drainReceivers() {
        while (true) {
            final PullCord.PullCordReceiver pullCordReceiver =
                    mPullCordReceivers.poll();
            if (pullCordReceiver != null) {
                try {
                    pullCordReceiver.onReceivePullCord(this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Uncaught exception in callback.", e);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns a {@link PullCord.PullCordStatus} by polling
     * the PullCord hardware service.
     */
    @PullCord.PullCordStatus
    public int getStatus() {
        // Order matters: missing hardware reports NOT_PRESENT before an unbound client reports
        // UNKNOWN.
        if (!isAvailable())
            return PullCord.PullCordStatus.NOT_PRESENT;
        if (!mBound)
            return PullCord.PullCordStatus.UNKNOWN;
        // A local copy is taken because onServiceDisconnected may null the field between the check
        // and the call.
        final IPullCord pullCordService = mPullCordService;
        if (pullCordService != null) {
            try {
                // Blocking IPC to the service. A RemoteException, for example from a dead service
                // process, maps to UNAVAILABLE.
                return pullCordService.isAttached() ?
                    PullCord.PullCordStatus.ATTACHED :
                    PullCord.PullCordStatus.DETACHED;
            } catch (RemoteException e) {
                return PullCord.PullCordStatus.UNAVAILABLE;
            }
        }
        return PullCord.PullCordStatus.UNAVAILABLE;
    }

    public boolean isAvailable() {
        return mContext.getPackageManager().hasSystemFeature(PULLCORD_HARDWARE_FEATURE);
    }

    /**
     * Enables receiving PullCord notifications.
     * <p>
     * The listener class must be registered by adding entry marked by
     * {@link #PULLCORD_LISTENER_KEY} constant to application manifest.
     */
    public boolean registerListener() {
        // The listener is created only to check that it can be. The broadcast receiver creates its
        // own.
        if (!isAvailable() || createPullCordListener(mContext) == null) {
            return false;
        }
        final ComponentName receiver = new ComponentName(mContext, com.ralvenex.myco.pullcord.PullCordReceiver.class);
        final PackageManager pm = mContext.getPackageManager();
        // Enables the manifest broadcast receiver that forwards attach and detach to the listener.
        // DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        return true;
    }

    /**
     * Disconnects from PullCord service.
     *
     * When client is done with PullCord hardware, it is required to close this connection.
     */
    public void release() {
        synchronized (PullCord.class) {
            if (mBound) {
                mContext.unbindService(mServiceConnection);
                mPullCordService = null;
                mBound = false;
            }
            // Clears the cache even when not bound, so the next getInstance creates a new
            // instance.
            sCachedInstance.clear();
        }
    }

    public void unregisterListener() {
        final ComponentName receiver = new ComponentName(mContext, com.ralvenex.myco.pullcord.PullCordReceiver.class);
        final PackageManager pm = mContext.getPackageManager();
        final int state = pm.getComponentEnabledSetting(receiver);
        // Only an explicitly enabled state is changed. The default state is left as it is.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
    }
}
