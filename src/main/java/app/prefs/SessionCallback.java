/*
 * Forwards the outcome of an image load to a `CallbackDispatcher` on the UI thread of the activity
 * of the fragment the dispatcher targets. A failed load and a cancel both post a
 * `DispatchRunnable` with code 5, and a successful load posts the other `DispatchRunnable` with
 * code 3 and the item's title. A null dispatcher makes every callback do nothing.
 */
package app.prefs;

import app.media.ImageItem;

import app.media.LoadListener;

import app.vitalsigns.dataset.VitalSignsBaseFragment;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;

import app.error.ErrorInfo;

import app.ui.util.DispatchRunnable;

import app.fennelia.ui.CallbackDispatcher;

public final class SessionCallback implements LoadListener {
    public final CallbackDispatcher target;

    public SessionCallback(CallbackDispatcher callbackDispatcher) {
        this.target = callbackDispatcher;
    }

    @Override
    public final void onLoaded(ImageItem item, ErrorInfo error) {
        CallbackDispatcher callbackDispatcher = this.target;
        if (callbackDispatcher != null) {
            // The dispatcher's target must be a `VitalSignsDatasetFragment`, or this cast throws.
            VitalSignsBaseFragment vitalSignsBaseFragment = (VitalSignsDatasetFragment) callbackDispatcher.target;
            if (error != null) {
                // `runOnUiThread` runs the work at once when already on the UI thread and
                // otherwise posts it.
                vitalSignsBaseFragment.activity.runOnUiThread(new DispatchRunnable(5, callbackDispatcher));
            } else {
                vitalSignsBaseFragment.activity.runOnUiThread(new app.clicks.DispatchRunnable(3, callbackDispatcher, item.title));
            }
        }
    }

    @Override
    public final void onCancel() {
        // A cancel takes the same code-5 path as a failed load.
        CallbackDispatcher callbackDispatcher = this.target;
        if (callbackDispatcher != null) {
            ((VitalSignsDatasetFragment) callbackDispatcher.target).activity.runOnUiThread(new DispatchRunnable(5, callbackDispatcher));
        }
    }
}
