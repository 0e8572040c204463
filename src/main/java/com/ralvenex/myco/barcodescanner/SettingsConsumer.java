package com.ralvenex.myco.barcodescanner;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * BiConsumer for settings.
 * Receives string key as first object, scan settings object as second object.
 */
public final class SettingsConsumer implements BiConsumer {
    public final Bundle bundle ;

    /**
     * Counter for scan settings.
     */
    public final AtomicInteger counter ;

    /**
     * Create a new bi-function consumer for scan settings.
     *
     * @param counter Reference counter for scan settings.
     * @param bundle  The bundle to place configuration settings in.
     */
    public SettingsConsumer( AtomicInteger counter, Bundle bundle ) {
        this.counter = counter ;
        this.bundle  = bundle ;
    }

    @Override
    public void accept( Object o, Object o2 ) {
        // The raw BiConsumer accepts any objects. A non-String first argument or a
        // non-ScanSettings second one throws ClassCastException here, while nulls pass both casts.
        ConfigurationResultReceiver.Responder.putConfiguration(counter, bundle, (String)o, (ScanSettings)o2) ;
    }
}
