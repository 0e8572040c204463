package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * One-shot request. The caller's ResultReceiver travels inside the broadcast, and the receiving
 * side replies through it with the whole LocationList.
 */
class GetLocationsRequest {

    private static final String LOG_TAG = "GetLocationsRequest";
    static final String ACTION_GET_LOCATIONS = "com.ralvenex.myco.location.action.GET_LOCATIONS";
    private static final String EXTRA_RESULT_RECEIVER ="com.ralvenex.myco.location.extra.ResultReceiver";

    private final ResultReceiver mReceiver;
    
    /**
     * Creates the intent content, including the ResultReceiver.
     * @param listener location listener.
     * @param handler handler to be used for the ResultReceiver.
     */
    public static Intent createIntent(@NonNull LocationListener listener, @NonNull Handler handler) {
        final Intent intent = new Intent(ACTION_GET_LOCATIONS);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Above API level 29 the broadcast is sent explicitly to the location manager package.
            intent.setPackage(LocationManager.LOCATION_MANAGER_PACKAGE);
        }
        final Bundle bundle = new Bundle();
        // A new receiver is made per request and bound to this listener. The listener runs on the
        // given handler's thread.
        final ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Result code 1 means the request succeeded.
                if (1 == resultCode) {
                    // resultData is the bundle written by LocationList.toBundle in sendResult.
                    LocationList locations = new LocationList(resultData);
                    listener.onLocationsUpdate(locations);
                } else {
                    // On failure the listener is never called; only a log line is written.
                    Log.e(LOG_TAG, "Location request failed.");
                }
            }
        };
        bundle.putParcelable(EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Parcels the LocationList into a Bundle and sends it to the requesting client via the broadcast ResultReceiver.
     * @param locationList LocationList.
     * @return true if successful. Otherwise returns false.
     */
    public boolean sendResult(@NonNull LocationList locationList) {
        // If the request bundle carried no receiver, nothing is sent and false is returned.
        if (null != mReceiver) {
            mReceiver.send(1, locationList.toBundle());
        }
        return (null != mReceiver);
    }

    /**
     * Constructor.
     * @param bundle Bundle containing the data members of the LocationList.
     */
    public GetLocationsRequest(Bundle bundle) {
        // Null when the intent carried no receiver.
        mReceiver = bundle.getParcelable(EXTRA_RESULT_RECEIVER);
    }
}
