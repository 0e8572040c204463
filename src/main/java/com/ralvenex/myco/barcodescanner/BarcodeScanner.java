package com.ralvenex.myco.barcodescanner;

import compat.BaseHolder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start barcode scans using this Class.
 * <p>
 * Restricted to devices that contain a barcode scanner subsystem. Check availability before attempting to use.
 */
public final class BarcodeScanner {

    /**
     * These action strings must match the ones the scanner service handles.
     */
    static final String ACTION_CANCEL_SCAN
            = "com.ralvenex.myco.barcodescanner.ACTION_CANCEL_SCAN";

    static final String ACTION_GET_CONFIGURATION
            = "com.ralvenex.myco.barcodescanner.ACTION_GET_CONFIGURATION";

    static final String ACTION_REGISTER_LISTENER
            = "com.ralvenex.myco.barcodescanner.ACTION_REGISTER_LISTENER";

    static final String ACTION_START_SCAN
            = "com.ralvenex.myco.barcodescanner.ACTION_START_SCAN";

    static final String ACTION_START_SCANNER_SERVICE
            = "com.ralvenex.myco.barcodescanner.ACTION_START_SCANNER_SERVICE";

    static final String ACTION_UNREGISTER_LISTENER
            = "com.ralvenex.myco.barcodescanner.ACTION_UNREGISTER_LISTENER";

    private static final String BARCODE_SCANNER_HARDWARE_FEATURE
            = "com.ralvenex.hardware.BARCODE_SCANNER";

    private static final String BARCODE_SCANNER_SOFTWARE_FEATURE
            = "com.ralvenex.software.BARCODE_SCANNER";

    /**
     * In get-configuration intents this key holds the class name as a String, but in register and
     * unregister intents it holds a ComponentName, so read it with getComponentClassFromIntent or
     * getComponentNameFromIntent to match the action.
     */
    private static final String EXTRA_COMPONENT_NAME
            = "com.ralvenex.myco.barcodescanner.extra.COMPONENT_NAME";

    private static final String EXTRA_CONFIGURATION_RESULT_RECEIVER
            = "com.ralvenex.myco.barcodescanner.extra.CONFIGURATION_RESULT_RECEIVER";

    private static final String EXTRA_PACKAGE_NAME
            = "com.ralvenex.myco.barcodescanner.extra.PACKAGE_NAME";

    private static final String EXTRA_SCAN_CONFIGURATION
            = "com.ralvenex.myco.barcodescanner.extra.SCAN_CONFIGURATION";

    private static final String EXTRA_SCAN_RESULT_MESSENGER
            = "com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT_MESSENGER";

    private static final String EXTRA_SCAN_RESULT_RECEIVER
            = "com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT_RECEIVER";

    private static final String EXTRA_SCAN_UUID
            = "com.ralvenex.myco.barcodescanner.extra.SCAN_UUID";

    static final String LOG_TAG
            = "BarcodeScanner";

    /**
     * The package name of the barcode scanner.
     */
    static final String PACKAGE_NAME
            = "com.ralvenex.myco.barcodescanner";

    /**
     * Registered scan receivers, keyed by the component they were registered for.
     */
    private static final Map<ComponentName, ScanResultReceiver> REGISTERED_RECEIVERS
            = new ConcurrentHashMap<>();

    /**
     * The application context, so that no activity context is kept.
     */
    private final Context mContext;

    /**
     * @param context application context
     */
    public BarcodeScanner(@NonNull final Context context) {
        // Only the application context is kept, so a passed activity is not held. Every intent
        // below carries this context's package name.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the component class name from an intent.
     *
     * @param intent a barcode scanner intent
     * @return the component class name if available, or null otherwise
     */
    @Nullable
    public static String getComponentClassFromIntent(@NonNull final Intent intent) {
        return intent.getStringExtra(EXTRA_COMPONENT_NAME);
    }

    /**
     * Returns the component name from an intent.
     *
     * @param intent a barcode scanner intent
     * @return the component name if available, or null otherwise
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static ComponentName getComponentNameFromIntent(@NonNull final Intent intent) {
        return (ComponentName) BaseHolder.getComponentNameExtra(intent);
    }

    /**
     * Returns the configuration result receiver from an intent.
     *
     * @param intent a barcode scanner intent
     * @return the result receiver if available, or null otherwise
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static ResultReceiver getConfigurationResultReceiverFromIntent(@NonNull final Intent intent) {
        ResultReceiver receiver = null;
        // Any exception while reading the extra is logged and turns into a null result.
        try {
            receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_CONFIGURATION_RESULT_RECEIVER);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Failed to get result receiver from intent.", e);
        }
        return receiver;
    }

    /**
     * Returns the scan result messenger from an intent.
     *
     * @param intent the barcode scanner intent
     * @return the messenger
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Messenger getMessengerFromIntent(@NonNull final Intent intent) {
        return (Messenger) BaseHolder.getMessengerExtra(intent);
    }

    /**
     * Returns the package name from an intent.
     *
     * @param intent a barcode scanner intent
     * @return the package name if available, or null otherwise
     */
    @Nullable
    public static String getPackageNameFromIntent(@NonNull final Intent intent) {
        return intent.getStringExtra(EXTRA_PACKAGE_NAME);
    }

    /**
     * Returns the result receiver from an intent.
     *
     * @param intent a barcode scanner intent
     * @return the result receiver if available, or null otherwise
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static ResultReceiver getResultReceiverFromIntent(@NonNull final Intent intent) {
        ResultReceiver receiver = null;
        try {
            receiver = (ResultReceiver) BaseHolder.getResultReceiverExtra(intent);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Failed to get result receiver from intent.", e);
        }
        return receiver;
    }

    /**
     * Returns the scan configuration from an intent.
     *
     * @param intent the barcode scanner intent
     * @return the scan configuration
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static ScanSettings getScanSettingsFromIntent(@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // The class loader is set so the bundle can recreate ScanSettings, a class of this
            // library, when it unparcels.
            extras.setClassLoader(ScanSettings.class.getClassLoader());
            return (ScanSettings) BaseHolder.getScanSettingsExtra(extras);
        }
        return null;
    }

    /**
     * Returns the scan UUID from an intent.
     *
     * @param intent the barcode scanner intent
     * @return the UUID
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static UUID getUuidFromIntent(@NonNull final Intent intent) {
        final ParcelUuid parcelUuid = (ParcelUuid) BaseHolder.getUuidExtra(intent);
        if (parcelUuid != null) {
            return parcelUuid.getUuid();
        } else {
            return null;
        }
    }

    /**
     * Asks the barcode scanner service to start.
     *
     * @see #trigger()
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public static void trigger(@NonNull final Context context) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_START_SCANNER_SERVICE);
        // The package makes the service intent explicit, which startService requires.
        intent.setPackage(PACKAGE_NAME);
        // Unlike the instance methods, this call lets a SecurityException reach the caller.
        context.startService(intent);
    }

    /**
     * Cancel an active scanning session.
     *
     * @param scanID the UUID associated to {@link ScanListener#onScanStart(UUID)}
     * @see ScanListener#onScanStart(UUID)
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public void cancelScan(@NonNull final UUID scanID) {
        final Intent intent = new Intent(ACTION_CANCEL_SCAN);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(EXTRA_SCAN_UUID, new ParcelUuid(scanID));

        // Failures are only logged.
        try {
            mContext.startService(intent);
        } catch (final SecurityException securityException) {
            Log.e(LOG_TAG, "Missing permission, cannot cancel barcode scan.");
        }
    }

    /**
     * Gets the barcode scanning configuration : a map with keys being the package's components and values the
     * associated settings.
     *
     * @param receiver callback trigger when a response is received from the service
     * @return true on successful remote procedure call with the barcode scanner
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean getConfiguration(@NonNull final ConfigurationReceiver receiver) {
        return getConfiguration((String) null, receiver);
    }

    /**
     * Gets the barcode scanning configuration of a single component.
     *
     * @param componentName component whose configuration is requested
     * @param receiver      callback trigger when a response is received from the service
     * @return true on successful remote procedure call with the barcode scanner
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean getConfiguration(@NonNull final ComponentName componentName, @NonNull final ConfigurationReceiver receiver) {
        return getConfiguration(componentName.getClassName(), receiver);
    }

    /**
     * Barcode scanning is available when a feature flag (Hardware or Software) is set, or on some known products.
     *
     * @return true if the device supports barcode scanning
     */
    public boolean isAvailable() {
        final String product = android.os.Build.PRODUCT;
        // These product prefixes count as supported even when neither feature flag is declared.
        final boolean te272 = product.startsWith("SH2");
        final boolean te273 = product.startsWith("metaxy");

        final PackageManager packageManager = mContext.getPackageManager();
        final boolean hardwareBarcodeScanner = packageManager.hasSystemFeature(BARCODE_SCANNER_HARDWARE_FEATURE);
        final boolean softwareBarcodeScanner = packageManager.hasSystemFeature(BARCODE_SCANNER_SOFTWARE_FEATURE);

        return hardwareBarcodeScanner || softwareBarcodeScanner || te272 || te273;
    }

    /**
     * Register a scan listener for asynchronous callbacks. Will callback to {@link ScanListener} when a scan has
     * started, stop, succeeded, or failed. Callbacks run on the UI thread {@link Looper}.
     * <p>
     * Upon success, unregister with
     *
     * @param scanSettings settings for the scan
     * @param scanListener callbacks
     * @return true on successful remote procedure call with the barcode scanner
     * @see #unregisterScanListener(ScanListener)
     * @see #unregisterScanListener(ScanListener, ComponentName)
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener scanListener) {
        // The main looper makes the listener callbacks run on the UI thread.
        return registerScanListener(scanSettings, scanListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Same as {@link #registerScanListener(ScanSettings, ScanListener)}, but with a {@link Handler} argument.
     *
     * @param scanSettings settings for the scan
     * @param scanListener callbacks
     * @param handler      which handler to use for callbacks
     * @return true on successful remote procedure call with the barcode scanner
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener scanListener,
                                        @NonNull final Handler handler) {
        // The class name "*" marks a package-wide registration.
        // unregisterScanListener(ScanListener) looks up the same name, so the two must stay
        // identical.
        return registerScanListener(scanSettings, scanListener, handler, new ComponentName(mContext, "*"));
    }

    /**
     * Start a barcode scan. Will callback to {@link ScanListener} when a scan has started, stop, succeeded, or failed.
     * Callbacks run on the UI thread {@link Looper}.
     *
     * @param settings settings for the scan
     * @param listener callbacks
     * @return true on successful remote procedure call with the barcode scanner
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean scan(@NonNull final ScanSettings settings, @NonNull final ScanListener listener) {
        return scan(settings, listener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Unregisters a scan listener which was previously registered.
     *
     * @param scanListener listener to unregister
     * @return true on success
     * @see #registerScanListener(ScanSettings, ScanListener)
     * @see #registerScanListener(ScanSettings, ScanListener, Handler)
     */
    public boolean unregisterScanListener(@NonNull final ScanListener scanListener) {
        // Must build the same "*" component as the registering overloads, or the map lookup finds
        // nothing and this returns false.
        return unregisterScanListener(scanListener, new ComponentName(mContext, "*"));
    }

    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    private boolean getConfiguration(@Nullable final String componentClassName, @NonNull final ConfigurationReceiver receiver) {
        // Devices without a scanner get false and no intent is sent.
        if (!isAvailable()) {
            return false;
        }

        final Intent intent = new Intent(ACTION_GET_CONFIGURATION);
        intent.setPackage(PACKAGE_NAME);
        // Responder.fromIntent ignores requests that lack the caller's package name.
        intent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());
        if (componentClassName != null) {
            // When this is left out, the service reads a null class name and answers for the whole
            // package.
            intent.putExtra(EXTRA_COMPONENT_NAME, componentClassName);
        }
        intent.putExtra(EXTRA_CONFIGURATION_RESULT_RECEIVER, new ConfigurationResultReceiver(receiver));

        ComponentName returnedCompNam;
        try {
            returnedCompNam = mContext.startService(intent);
        } catch (final SecurityException securityException) {
            Log.e(LOG_TAG, "Missing permission, cannot cancel barcode scan.");
            return false;
        }

        // startService returns null when no service matches. True only means the request was
        // delivered, not that the receiver has been called.
        return (returnedCompNam != null);
    }

    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener scanListener,
                                        @NonNull final ComponentName componentName) {
        return registerScanListener(scanSettings, scanListener, new Handler(Looper.getMainLooper()), componentName);
    }

    /**
     * Start a barcode scan. Will callback to {@link ScanListener} when a scan has started, stop, succeeded, or failed.
     *
     * @param scanSettings settings for the scan
     * @param scanListener callbacks
     * @param handler      which handler to use for callbacks
     * @return true on successful remote procedure call with the barcode scanner
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean scan(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener scanListener, @NonNull final Handler handler) {
        if (!isAvailable()) {
            return false;
        }

        final Intent intent = new Intent(ACTION_START_SCAN);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(EXTRA_SCAN_CONFIGURATION, scanSettings);
        // The scan passes the receiver object itself, whereas registration passes its messenger.
        // The service reads whichever extra fits the action.
        intent.putExtra(EXTRA_SCAN_RESULT_RECEIVER, new ScanResultReceiver(handler, scanListener));
        intent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());

        // Check if a service can handle the intent before using it.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null) {
            // Reached when no system-installed service in the scanner package handles the action.
            // Nothing is sent in that case.
            return false;
        }

        ComponentName returnedCompNam;
        try {
            returnedCompNam = mContext.startService(intent);
        } catch (final SecurityException securityException) {
            Log.e(LOG_TAG, "Missing permission, cannot start barcode scan.");
            return false;
        }

        return (returnedCompNam != null);
    }

    /**
     * Unregisters a scan listener which was previously registered.
     * <p>
     * Only the listener registered using the given component name is checked.
     *
     * @param scanListener listener to unregister.
     * @param componentName which listener to remove.
     * @return true on success
     * @see #registerScanListener(ScanSettings, ScanListener)
     * @see #registerScanListener(ScanSettings, ScanListener, Handler)
     */
    public boolean unregisterScanListener(@NonNull final ScanListener scanListener, @NonNull final ComponentName componentName) {
        // The lookup is by component name only, so a listener registered under another component
        // is never found here.
        ScanResultReceiver callbacks = REGISTERED_RECEIVERS.get(componentName);

        // Make sure the call matches the scanListener.
        if ((callbacks != null) && (scanListener != callbacks.getScanListener())) {
            // A different listener registered under the same component keeps its registration, and
            // the call returns false without sending anything.
            callbacks = null;
        }

        if (callbacks == null) {
            return false;
        }

        final Intent intent = new Intent(ACTION_UNREGISTER_LISTENER);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(EXTRA_SCAN_RESULT_MESSENGER, callbacks.asMessenger());
        // The same ComponentName as at registration is sent, so the service can match the entry.
        intent.putExtra(EXTRA_COMPONENT_NAME, componentName);

        // Check if a service can handle the intent before using it.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null) {
            return false;
        }

        boolean returnedCompNam;
        try {
            returnedCompNam = (mContext.startService(intent) != null);
        } catch (final SecurityException securityException) {
            Log.e(LOG_TAG, "Missing permission, cannot unregister the scan listener.");
            return false;
        }

        // Remove receiver if unregistration is successful.
        if (returnedCompNam) {
            // When the service cannot be reached, the local entry stays, so the same call can be
            // retried later.
            REGISTERED_RECEIVERS.remove(componentName);
        }

        return returnedCompNam;
    }

    /**
     * Asks the barcode scanner service to start.
     *
     * @see #trigger(Context)
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public void trigger() {
        trigger(mContext);
    }

    /**
     * Same as {@link #registerScanListener(ScanSettings, ScanListener)}, but with a {@link Handler} and a
     * {@link ComponentName} argument. The component must belong to this application's package.
     *
     * @return <code>true</code> if the registration was successful
     * @see #registerScanListener(ScanSettings, ScanListener)
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener scanListener,
                                        @NonNull final Handler handler, @NonNull final ComponentName componentName) {
        if (!isAvailable()) {
            return false;
        }

        // Components of another package are refused before any intent is sent.
        if (!componentName.getPackageName().equals(mContext.getPackageName())) {
            return false;
        }

        // A new receiver is made on every call. Registering again for the same component replaces
        // the map entry, so only the latest listener can be unregistered.
        final ScanResultReceiver callbacks = new ScanResultReceiver(handler, scanListener);

        final Intent intent = new Intent(ACTION_REGISTER_LISTENER);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(EXTRA_SCAN_CONFIGURATION, scanSettings);
        intent.putExtra(EXTRA_SCAN_RESULT_MESSENGER, callbacks.asMessenger());
        intent.putExtra(EXTRA_COMPONENT_NAME, componentName);

        // Check if a service can handle the intent before using it.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null) {
            return false;
        }

        boolean returnedCompNam;
        try {
            returnedCompNam = (mContext.startService(intent) != null);
        } catch (final SecurityException securityException) {
            Log.e(LOG_TAG, "Missing permission, cannot register the scan listener.");
            return false;
        }

        if (returnedCompNam) {
            // The entry is recorded only after the service accepted the intent, so unregister sees
            // only registrations that were delivered.
            REGISTERED_RECEIVERS.put(componentName, callbacks);
        }

        return returnedCompNam;
    }
}
