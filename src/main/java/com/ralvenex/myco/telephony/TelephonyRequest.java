/*
 * Turns a received intent into the matching request object and lets the receiving side answer
 * through the ResultReceiver the sender packed into its extras. createFromIntent tests the action
 * against VoipRegistration, CallLog and TelephonyIdentifiers in that order, builds that subclass
 * from the extras and attaches the receiver through setReceiver. The sendResponseToReceiver
 * methods then pass a ResultStatus code, with optional extras, to that receiver. A request whose
 * receiver was never set drops its reply.
 */
package com.ralvenex.myco.telephony;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Abstract base class for {@link VoipRegistration}, {@link TelephonyIdentifiers} and {@link CallLog}
 * operation implementations.
 */
abstract class TelephonyRequest {
    static final String LOG_TAG = "TelephonyRequest";
    static final String EXTRA_RESULT_RECEIVER = "com.ralvenex.myco.telephony.ResultReceiver";
    /**
     * Set only by setReceiver; stays null until createFromIntent or another caller sets it.
     */
    private ResultReceiver mReceiver;

    public TelephonyRequest() {
    }

    /**
     * Create a <code>TelephonyRequest</code> using the supplied intent.
     * @param intent the received <code>Intent</code>
     * @return an operation or <code>null</code> if the intent is not recognized
     */
    public static TelephonyRequest createFromIntent(Intent intent) {
        if (intent == null) {
            Log.e(LOG_TAG, "No intent in createFromIntent");
            return null;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(LOG_TAG, "No extras in intent");
            return null;
        }

        String action = intent.getAction();
        TelephonyRequest req = null;
        // An unmatched action leaves req null, so null is returned without looking for a receiver.
        if (VoipRegistration.matchIntentAction(action)) {
            req = new VoipRegistration(extras);
        } else if (CallLog.matchIntentAction(action)) {
            req = new CallLog(extras);
        } else if (TelephonyIdentifiers.matchIntentAction(action)) {
            req = new TelephonyIdentifiers(extras);
        }

        if (req != null) {
            // A recognised action without a receiver yields null, since the request could never
            // answer.
            ResultReceiver rs = extras.getParcelable(EXTRA_RESULT_RECEIVER);
            if (rs == null) {
                Log.e(LOG_TAG, "No result receiver included in intent");
                return null;
            } else {
                req.setReceiver(rs);
            }
        }
        return req;
    }

    public void setReceiver(ResultReceiver rcvr) {
        mReceiver = rcvr;
    }

    /**
     * Result status codes.
     */
    public static final class ResultStatus {
        /**
         * Sent as the resultCode to the sender's ResultReceiver, whose callbacks treat any value
         * other than OK as failure.
         */
        static final int FAILURE = 0;
        static final int OK = 1;
    }

    public void sendResponseToReceiver(int resultStatus) {
        if (mReceiver != null) {
            mReceiver.send(resultStatus, null);
        }
    }

    public void sendResponseToReceiver(int resultStatus, Bundle extras) {
        if (mReceiver != null) {
            mReceiver.send(resultStatus, extras);
        }
    }
}
