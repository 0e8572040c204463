package com.ralvenex.myco.barcodescanner;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * A helper class to receive scan events from the scanner service and pass them to a
 * {@link ScanListener}. A {@link Messenger} wrapping this receiver can be obtained
 * through {@link #asMessenger()}.
 */
class ScanResultReceiver extends ResultReceiver {
    /**
     * Bundle key for a {@link ParcelUuid} instance.
     * The UUID is the scan request ID of the scan request that caused the event.
     */
    private static final String EXTRA_SCAN_REQUEST_UUID = "SCAN_REQUEST_ID" ;

    /**
     * Bundle key for an integer containing a scan fail reason.
     */
    private static final String EXTRA_SCAN_FAIL_REASON = "SCAN_FAIL_REASON" ;

    /**
     * Bundle key for a {@link ScanResult} instance.
     */
    private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT" ;

    /**
     * The listener and handler are fixed at construction. The messenger is created lazily by
     * asMessenger and then cached.
     */
    private final ScanListener mScanListener ;
    private final Handler      mHandler ;
    private Messenger          mMessenger = null ;

    /**
     * Helper class to convert objects to bundle arguments.
     * The scanner service must have a ResultReceiver or Messenger instance in order
     * to send events. This class packs the events into bundles and sends them to
     * whichever of the two it was created for.
     */
    public static final class Responder {
        private final ResultReceiver mResultReceiver ;
        private final Messenger      mMessenger ;

        @VisibleForTesting
        public Responder( @NonNull ResultReceiver resultReceiver ) {
            mResultReceiver = resultReceiver ;
            mMessenger = null ;
        }

        @VisibleForTesting
        public Responder( @NonNull Messenger messenger ) {
            mResultReceiver = null ;
            mMessenger = messenger ;
        }

        /**
         * Return scanner responder object from scan service intent.
         * @param intent  The intent received on the scan service.
         */
        @Nullable
        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        public static Responder fromIntent( @NonNull Intent intent ) {
            String action = intent.getAction() ;

            // A start-scan intent carries a ResultReceiver and a register-listener intent carries
            // a Messenger. Any other action, or a missing extra, yields null instead of a
            // responder.
            if ( "com.ralvenex.myco.barcodescanner.ACTION_START_SCAN".equals(action) ) {
                ResultReceiver receiver = BarcodeScanner.getResultReceiverFromIntent(intent) ;
                return receiver != null ? new Responder(receiver) : null ;
            } else if ( "com.ralvenex.myco.barcodescanner.ACTION_REGISTER_LISTENER".equals(action) ) {
                Messenger messenger = BarcodeScanner.getMessengerFromIntent(intent) ;
                return messenger != null ? new Responder(messenger) : null ;
            } else {
                return null ;
            }
        }

        /**
         * Return the messenger for this responder.
         * @return  A messenger for this responder.
         *          May be null if responder was created for a {@link ResultReceiver}.
         */
        @Nullable
        public Messenger getMessenger() {
            return mMessenger ;
        }

        /**
         * Deliver a scan failed event.
         * @see ScanListener#onScanFail(int)
         */
        public void onScanFail( int reason ) {
            // Prepare bundle argument.
            Bundle bundle = new Bundle() ;
            bundle.putInt(EXTRA_SCAN_FAIL_REASON, reason) ;
            // Result codes 0 start, 1 success, 2 fail and 3 stop must match the switch in
            // onReceiveResult. A mismatched code falls to its default branch, and the event is
            // only logged.
            sendResult(2, bundle) ;
        }

        /**
         * Deliver a scan started event.
         * @see ScanListener#onScanStart(java.util.UUID)
         */
        public void onScanStart( @NonNull UUID scanId ) {
            // Prepare bundle argument.
            Bundle bundle = new Bundle() ;
            bundle.putParcelable(EXTRA_SCAN_REQUEST_UUID, new ParcelUuid(scanId)) ;
            sendResult(0, bundle) ;
        }

        /**
         * Deliver a scan stopped event.
         * @see ScanListener#onScanStop(java.util.UUID)
         */
        public void onScanStop( @NonNull UUID scanId ) {
            // Prepare bundle argument.
            Bundle bundle = new Bundle() ;
            bundle.putParcelable(EXTRA_SCAN_REQUEST_UUID, new ParcelUuid(scanId)) ;
            sendResult(3, bundle) ;
        }

        /**
         * Deliver a scan successful event.
         * @see ScanListener#onScanSuccess(com.ralvenex.myco.barcodescanner.ScanResult)
         */
        public void onScanSuccess( @NonNull ScanResult result ) {
            // Prepare bundle argument.
            Bundle bundle = new Bundle() ;
            bundle.putParcelable(EXTRA_SCAN_RESULT, result) ;
            sendResult(1, bundle) ;
        }

        /**
         * Send result to receiver.
         * We use either result receiver or messenger.
         * @param resultCode   The result to be delivered.
         * @param data         The data to be delivered.
         */
        private void sendResult( int resultCode, @NonNull Bundle data ) {
            // Each constructor sets exactly one of the two fields, so only one branch runs. A null
            // target passed to a constructor makes this send nothing.
            if ( mResultReceiver != null ) {
                mResultReceiver.send(resultCode, data) ;
            } else if ( mMessenger != null ) {
                // The result code travels as message.what. The handler built in asMessenger reads
                // it back from there and takes the bundle from getData.
                Message message = Message.obtain(null, resultCode) ;
                message.setData(data) ;

                try {
                    mMessenger.send(message) ;
                } catch ( RemoteException e ) {
                    // If the remote side has gone away, the event is dropped and only logged;
                    // nothing reaches the caller.
                    Log.e("BarcodeScanner", "Cannot deliver result, remote side no longer exist.") ;
                }
            }
        }
    }

    /**
     * Create a new receiver that wraps the scan listener.
     * @param scanListener  The listener to call when scan events are received.
     * @param handler       The handler to use for delivering scan events.
     */
    public ScanResultReceiver( @NonNull Handler handler, @NonNull ScanListener scanListener ) {
        // ResultReceiver posts onReceiveResult to this handler, so listener calls run on its
        // thread.
        super(handler) ;
        mHandler      = handler ;
        mScanListener = scanListener ;
    }

    /**
     * Convert the result bundle to a scan failed event for scan listener.
     * @param resultData   The result of the scan attempt, being a failure.
     */
    private void deliverScanFail( @NonNull Bundle resultData ) {
        // A missing reason reads as 0, and any value outside 0..3 is folded to 0. For example, 7
        // is delivered as 0.
        int reason = resultData.getInt(EXTRA_SCAN_FAIL_REASON, 0) ;
        if ( reason < 0 || reason > 3 ) {
            reason = 0 ;
        }

        mScanListener.onScanFail(reason) ;
    }

    /**
     * Extract the scan request UUID from the result data.
     * @param resultData The result of the scan request.
     * @param callback   A {@link Consumer} instance to pass the scan request UUID to.
     */
    private void tryDeliverScanStartStop( @NonNull Bundle resultData,
                                          @NonNull Consumer<UUID> callback ) {
        // The bundle comes from another process. Setting a class loader before getParcelable lets
        // it unparcel the stored value.
        resultData.setClassLoader(ParcelUuid.class.getClassLoader()) ;
        ParcelUuid parcelUuid = (ParcelUuid)resultData.getParcelable(EXTRA_SCAN_REQUEST_UUID) ;

        if ( parcelUuid != null ) {
            callback.accept(parcelUuid.getUuid()) ;
        } else {
            // Without a UUID the event is dropped, and the listener gets neither a start nor a
            // stop.
            Log.w("BarcodeScanner", "No scan UUID present in result. Did not expect that.") ;
        }
    }

    /**
     * Extract the scan result from the result data bundle.
     * @param resultData The result of the scan request.
     */
    private void tryDeliverScanSuccessful( @NonNull Bundle resultData ) {
        // ScanResult is an app class, so the bundle needs this class loader to unparcel it.
        resultData.setClassLoader(ScanResult.class.getClassLoader()) ;
        ScanResult result = resultData.getParcelable(EXTRA_SCAN_RESULT) ;

        if ( result != null ) {
            mScanListener.onScanSuccess(result) ;
        } else {
            Log.w("BarcodeScanner", "No result, scan failed.") ;
            // A success event without a result is reported as a failure with reason 0, so the
            // listener still sees the scan end.
            mScanListener.onScanFail(0) ;
        }
    }

    /**
     * Convenience function. Wraps the current object in a messenger and returns it.
     * The messenger is created on first use and reused afterwards.
     * @return  A messenger for this instance.
     */
    public Messenger asMessenger() {
        if ( mMessenger == null ) {
            // This handler shares mHandler's looper, so messages arriving through the messenger
            // reach onReceiveResult on the same thread as ResultReceiver deliveries. Returning
            // true marks the message handled.
            mMessenger = new Messenger(new Handler(mHandler.getLooper(), message -> {
                onReceiveResult(message.what, message.getData()) ;
                return true ;
            })) ;
        }

        return mMessenger ;
    }

    /**
     * Convenience function to return scan listener.
     * @return  The scan listener for this scan receiver.
     */
    public ScanListener getScanListener() {
        return mScanListener ;
    }

    @Override
    public void onReceiveResult( int resultCode, Bundle resultData ) {
        // Exceptions thrown by the listener or by a malformed bundle are caught and logged here
        // instead of propagating onto the handler's thread. A null bundle also ends up here, with
        // no listener call.
        try {
            switch ( resultCode ) {
                case 0 : // Scan started.
                    tryDeliverScanStartStop(resultData, mScanListener::onScanStart) ;
                    break ;
                case 1 : // Scan successful.
                    tryDeliverScanSuccessful(resultData) ;
                    break ;
                case 2 : // Scan failed.
                    deliverScanFail(resultData) ;
                    break ;
                case 3 : // Scan stopped.
                    tryDeliverScanStartStop(resultData, mScanListener::onScanStop) ;
                    break ;
                default :
                    Log.w("BarcodeScanner", "Unknown result code: " + resultCode) ;
            }
        } catch ( Exception e ) {
            Log.e("BarcodeScanner", "Uncaught exception in handler.", e) ;
        }
    }
}
