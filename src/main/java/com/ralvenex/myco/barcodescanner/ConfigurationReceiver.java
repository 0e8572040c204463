package com.ralvenex.myco.barcodescanner;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Barcode scanner response with the pre-registered scan settings.
 */
public interface ConfigurationReceiver {
    /**
     * Will trigger when the barcode scanner pre-registered scan settings are sent to the receiver.
     *
     * @param config map with keys being the package's components and values the associated settings.
     */
    void onConfigurationReceived(@NonNull Map<String, ScanSettings> config);
}
