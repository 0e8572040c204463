package com.ralvenex.myco.barcodescanner;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Result receiver without a handler. Receiving a result throws.
 */
class ScannerRequestReceiver extends ResultReceiver {
    /**
     * Create an instance of a receiver.
     */
    protected ScannerRequestReceiver() {
        // With a null handler, ResultReceiver calls onReceiveResult directly on the thread that
        // delivers the result.
        super(null) ;
    }

    @Override
    public void onReceiveResult( int resultCode, Bundle resultData ) {
        throw new RuntimeException("stub") ;
    }
}
