package com.ralvenex.myco.barcodescanner;

import java.util.UUID;

/**
 * Default handlers for scan start and stop events. Both do nothing.
 */
@SuppressWarnings("deprecation")
public abstract class ScanEvents {

    /**
     * Default handling of a scan start event; does nothing.
     * @param listener     The listener the event was meant for.
     * @param scanId       The scan ID of the scan that started.
     */
    static public void deliverScanStart( ScanListener listener, UUID scanId ) {
    }

    /**
     * Default handling of a scan stop event; does nothing.
     * @param listener     The listener the event was meant for.
     * @param scanId       The scan ID of the scan that stopped.
     */
    static public void deliverScanStop( ScanListener listener, UUID scanId ) {
    }

}
