/*
 * Carries the barcode scanner configuration through a ResultReceiver in both directions. On the
 * sending side, Responder flattens a map of component names to ScanSettings into a Bundle under
 * indexed keys and sends the entry count as the result code. On the receiving side,
 * onReceiveResult reads that count, rebuilds the map and passes it to the ConfigurationReceiver on
 * the main thread. Responder.fromIntent builds a Responder only for ACTION_GET_CONFIGURATION
 * intents that carry both a result receiver and a package name.
 */
package com.ralvenex.myco.barcodescanner;

import compat.BaseHolder;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to get the barcode scanning configuration.
 */
class ConfigurationResultReceiver extends ResultReceiver {
    /**
     * Each key gets a zero-based index suffix, so the third entry is stored as "COMPONENT.2" and
     * "SETTINGS.2". Both the writer and the reader must use these same prefixes.
     */
    private static final String EXTRA_COMPONENT_PREFIX = "COMPONENT.";
    private static final String EXTRA_SETTINGS_PREFIX = "SETTINGS.";
    private final ConfigurationReceiver mConfigurationReceiver;

    /**
     * Constructs a new barcode scanner config receiver.
     *
     * @param receiver call back when configuration is received from the barcode scanner service
     */
    public ConfigurationResultReceiver(@NonNull final ConfigurationReceiver receiver) {
        // The handler is bound to the main looper, so onConfigurationReceived always runs on the
        // main thread.
        super(new Handler(Looper.getMainLooper()));
        mConfigurationReceiver = receiver;
    }

    private Map<String, ScanSettings> loadSettings(final int size, final Bundle resultData) {
        final Map<String, ScanSettings> config = new HashMap<>();

        // Without this class loader the bundle could not unparcel the ScanSettings values.
        resultData.setClassLoader(ScanSettings.class.getClassLoader());

        for (int index = 0; index < size; index++) {
            final String componentName = resultData.getString(EXTRA_COMPONENT_PREFIX + index);
            ScanSettings settings = null;
            // Below TIRAMISU settings stays null, so every entry is skipped and the map comes back
            // empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                settings = (ScanSettings) BaseHolder.getParcelableFromBundle(resultData, EXTRA_SETTINGS_PREFIX + index);
            }
            // An index that lacks either key is dropped without notice, so the map can hold fewer
            // than size entries. A repeated component name keeps the later settings.
            if ((componentName != null) && (settings != null)) {
                config.put(componentName, settings);
            }
        }

        return Collections.unmodifiableMap(config);
    }

    @Override
    public void onReceiveResult(final int size, final Bundle resultData) {
        try {
            // The result code doubles as the entry count. Zero or a negative value yields an empty
            // map without reading the bundle.
            if (size > 0) {
                // The size is not zero and thus we have something to load.
                mConfigurationReceiver.onConfigurationReceived(loadSettings(size, resultData));
            } else {
                // An empty configuration.
                mConfigurationReceiver.onConfigurationReceived(Collections.emptyMap());
            }
        } catch (final Exception e) {
            // Failures in loading or in the listener callback are only logged and are not
            // rethrown.
            Log.e(BarcodeScanner.LOG_TAG, "Uncaught exception in handler.", e);
        }
    }

    public static final class Responder {
        /**
         * getAndIncrement returns the value before the increment. The first entry therefore uses
         * index 0, and after n entries the counter holds n, which becomes the result code.
         */
        private static void putConfigurationEntry(final AtomicInteger configSize, final Bundle bundle,
                                                  final String componentName, final ScanSettings scanSettings) {
            // Get the current value of the configuration size and increment it atomically.
            final int index = configSize.getAndIncrement();
            bundle.putString(EXTRA_COMPONENT_PREFIX + index, componentName);
            bundle.putParcelable(EXTRA_SETTINGS_PREFIX + index, scanSettings);
        }

        @Nullable
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        public static Responder fromIntent(@NonNull final Intent intent) {
            // If this is a get configuration intent.
            if (BarcodeScanner.ACTION_GET_CONFIGURATION.equals(intent.getAction())) {
                final ResultReceiver configurationReceiver = BarcodeScanner.getConfigurationResultReceiverFromIntent(intent);
                final String packageName = BarcodeScanner.getPackageNameFromIntent(intent);
                // If either receiver or package name is set to null.
                if ((configurationReceiver == null) || (packageName == null)) {
                    // Returns null when the result receiver or the package name is missing. A
                    // non-configuration action also yields null below.
                    return null;
                }
                return new Responder(configurationReceiver, packageName, BarcodeScanner.getComponentClassFromIntent(intent));
            }
            return null;
        }

        @Nullable
        private final String mClassName;
        @NonNull
        private final ResultReceiver mResultReceiver;
        @NonNull
        private final String mPackageName;

        private Responder(@NonNull final ResultReceiver resultReceiver, @NonNull final String packageName, @Nullable final String className) {
            mResultReceiver = resultReceiver;
            mPackageName = packageName;
            mClassName = className;
        }

        @Nullable
        public ComponentName getComponentName() {
            if (mClassName != null) {
                // createRelative prefixes a class name that starts with '.' with the package, so
                // package "a.b" and class ".C" give "a.b.C"; any other class name is used as
                // given.
                return ComponentName.createRelative(mPackageName, mClassName);
            }
            return null;
        }

        @NonNull
        public String getPackageName() {
            return mPackageName;
        }

        public void matchingConfigurations(@NonNull final Map<String, ScanSettings> config) {
            // The map's iteration order decides which index each entry gets.
            final Bundle bundle = new Bundle();
            // Use an atomic int variable as a counter for the number of configurations.
            final AtomicInteger configSize = new AtomicInteger(0);
            // For each configuration entry, component name and setting, save it into the resulting bundle.
            config.forEach(
                    (final String packageName, final ScanSettings settings) -> Responder.putConfigurationEntry(configSize, bundle, packageName, settings)
            );
            // Send the data.
            mResultReceiver.send(configSize.get(), bundle);
        }

        /**
         * Sends a count of 0 with an empty bundle, which the receiving side turns into an empty
         * map.
         */
        public void noMatchingConfiguration() {
            matchingConfigurations(Collections.emptyMap());
        }
    }
}
