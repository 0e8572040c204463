package com.ralvenex.uniteidentityprovider;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.ralvenex.uniteidentityprovider.models.AvailabilityStatusInformation;

/**
 * Observer class which listens to the callback methods when the user's availability status is changed.
 */
public class AvailabilityObserver extends ContentObserver {

    private AvailabilityCallbackInterface availabilityCallbackInterface;
    private Context context;

    /**
     * @param handler          The handler to run on
     * @param callbackListener User's availability status callback listener
     * @param context          The context used for querying the availability status
     */
    public AvailabilityObserver(Handler handler, AvailabilityCallbackInterface callbackListener, Context context) {
        super(handler);
        this.availabilityCallbackInterface = callbackListener;
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        try {
            // Re-reads the status on every change notification and passes it on. Any failure in
            // the query or the callback is logged and dropped, so the listener gets no call for
            // that change.
            AvailabilityStatusInformation availabilityStatusInformation = ContentProviderHelper.getUserAvailabilityStatusInformation(context);
            availabilityCallbackInterface.getAvailabilityStatus(availabilityStatusInformation);
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d("AvailabilityObserver", " Failed to get the user availability status information: " + exception);
        }

    }

    @Override
    public boolean deliverSelfNotifications() {
        // Also receive changes that this observer itself caused.
        return true;
    }
}
