/*
 * Runs as an Android service that owns one MovementDetectionHandler: onCreate builds it with a
 * listener loaded from manifest meta-data, starts its thread and queues an immediate bind, and
 * onDestroy stops it. onBind picks a binder from the intent. An explicit intent with no action
 * that names this class gets the local binder, through which in-process callers reach the handler
 * via fromLocalBinder. The IManDownClient and INoMovementClient actions get binders built around
 * the same handler.
 */
package com.ralvenex.myco.movement;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * MovementDetectionService offers a small interface for detecting "no-movement" on supported devices
 *
 */
@SuppressWarnings("WeakerAccess")
public class MovementDetectionService extends Service {

    private static final Logger LOG = new Logger("MovementDetectionService");

    /**
     * The meta-data value under this key must be the full name of a class that implements
     * MovementListener and has a public no-argument constructor.
     */
    @VisibleForTesting
    static final String MOVEMENT_LISTENER_KEY = "com.ralvenex.myco.movement.MOVEMENT_LISTENER";

    private final IBinder mLocalBinder = new LocalBinder();

    @Nullable
    private ManDownBinder mManDownBinder;
    @Nullable
    private MovementDetectionHandler mMovementDetectionHandler;
    @Nullable
    private NoMovementBinder mNoMovementBinder;

    /**
     * Retrieve the internal {@link MovementDetectionHandler} instance from an internal binder.
     * @param aBinder a non-null binder obtained from {@link #bindLocally(Context, ServiceConnection)}
     * @return the {@link MovementDetectionHandler}, or null if not retrieved
     */
    @Nullable
    public static MovementDetectionHandler fromLocalBinder(@NonNull IBinder aBinder) {
        MovementDetectionHandler handler = null;
        // A binder of any other type, such as one returned for the remote actions, gives null
        // here.
        if (aBinder instanceof LocalBinder) {
            LocalBinder localBinder = (LocalBinder)aBinder;
            handler = localBinder.getHandler();
        }
        return handler;
    }

    /**
     * Bind to {@link MovementDetectionService} directly
     * @param aContext the {@link Context}
     * @param aServiceConnection the non-null {@link ServiceConnection}
     */
    public static void bindLocally(@NonNull Context aContext, @SuppressWarnings("NullableProblems") @NonNull ServiceConnection aServiceConnection) {
        Intent intent = new Intent(aContext, MovementDetectionService.class);
        // This intent has an explicit component and no action, which is the case onBind answers
        // with mLocalBinder; BIND_AUTO_CREATE creates the service, and so runs onCreate, if it is
        // not running yet.
        aContext.bindService(intent, aServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Methods visible for testing - in alphabetical order.

    /**
     * Creates a nullable {@link MovementListener} from the value of the {@value #MOVEMENT_LISTENER_KEY} meta-data in manifest.
     * @return a nullable {@link MovementListener}
     */
    @SuppressWarnings({"WeakerAccess", "rawtypes"})
    @VisibleForTesting
    @Nullable
    public MovementListener createListener() {
        MovementListener listener = null;
        // Starts as an empty string so the error log below has a name to print even when the
        // failure happens before the meta-data is read, such as a NameNotFoundException.
        String listenerName = "";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                listenerName = appInfo.metaData.getString(MOVEMENT_LISTENER_KEY);
                // TextUtils.isEmpty is true both for a missing key (null) and for an empty value.
                if (TextUtils.isEmpty(listenerName)) {
                    LOG.w("No %s meta-data defined in manifest. Client will NOT receive Man-Down/No-Movement callbacks.", MOVEMENT_LISTENER_KEY);
                } else {
                    //noinspection ConstantConditions
                    Class listenerClass = Class.forName(listenerName);
                    // getConstructor finds only a public no-argument constructor; without one a
                    // NoSuchMethodException is caught below and null is returned.
                    Constructor constructor = listenerClass.getConstructor();
                    Object instance = constructor.newInstance();
                    // A class that does not implement MovementListener throws ClassCastException
                    // here, which is caught below.
                    listener = ((MovementListener)MovementListener.class.cast(instance));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException | ClassCastException ex) {
            // Every listed failure ends with a null listener, so the handler logs and drops
            // movement events instead of notifying a client.
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, ex.getMessage());
        }
        return listener;
    }

    /**
     * Create a {@link MovementDetectionHandler} instance (used for testing).
     * @return a non-null {@link MovementDetectionHandler}
     */
    @NonNull
    @VisibleForTesting
    public MovementDetectionHandler createMovementDetectionHandler() {
        // The listener is resolved once, when the handler is created in onCreate.
        return new MovementDetectionHandler(this, createListener());
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IBinder onBind(Intent aIntent) {
        LOG.d("onBind(aIntent = %s)", aIntent.toString());
        IBinder result = null;
        String action = aIntent.getAction();
        String className = null;
        // The component name is read only when there is no action, so an intent carrying an action
        // is matched by its action alone.
        if (action == null) {
            ComponentName componentName = aIntent.getComponent();
            if (componentName != null) {
                className = componentName.getClassName();
            }
        }
        // For example, the bindLocally intent has no action and this class's name, so it gets
        // mLocalBinder; an intent whose action equals the IManDownClient class name gets
        // mManDownBinder; anything else gets null.
        if (MovementDetectionService.class.getName().equals(className)) {
            LOG.i("onBind - mLocalBinder");
            result = mLocalBinder;
        } else if (IManDownClient.class.getName().equals(action)) {
            LOG.i("onBind - mManDownBinder");
            result = mManDownBinder;
        } else if (INoMovementClient.class.getName().equals(action)) {
            LOG.i("onBind - mNoMovementBinder");
            result = mNoMovementBinder;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LOG.d("onCreate()");
        mMovementDetectionHandler = createMovementDetectionHandler();
        // start must run before queueBindService, because with no Handler the bind request is only
        // logged and dropped.
        mMovementDetectionHandler.start();
        mManDownBinder = new ManDownBinder(mMovementDetectionHandler);
        mNoMovementBinder = new NoMovementBinder(mMovementDetectionHandler);
        // false binds at once, removing any pending bind message first.
        mMovementDetectionHandler.queueBindService(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        LOG.d("onDestroy()");
        // stop quits and joins the handler thread and unbinds the connection; nulling the field
        // makes LocalBinder.getHandler return null afterwards.
        mMovementDetectionHandler.stop();
        mMovementDetectionHandler = null;
        super.onDestroy();
    }

    // Internal classes - in alphabetical order.

    /**
     * {@link Binder} is only used internally, not exposed as AIDL.
     */
    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    public class LocalBinder extends Binder {

        /**
         * Reads the field on each call, so it gives null before onCreate and after onDestroy.
         */
        public MovementDetectionHandler getHandler() {
            return mMovementDetectionHandler;
        }
    }


}
