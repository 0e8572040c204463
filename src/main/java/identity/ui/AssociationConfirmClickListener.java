/*
 * Handles clicks on the device association screen's buttons, with the action id chosen at
 * construction picking what a click does: cancel, confirm the current flow and finish, or confirm
 * an attach or a detach and continue. Each branch that acts first stops device monitoring through
 * the activity's module and cancels the owner fragment's pending monitor runnable, then reports
 * the choice to the owning activity. The listener reads and writes the owner's fields directly, so
 * it depends on that fragment's activity, handler and awaited device being current at click time.
 */
package identity.ui;

import android.view.View;

import com.dorsaza.commonlib.analytics.schema.Tag;

import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.association.AssociationType;
import app.identity.AttachState;

public final class AssociationConfirmClickListener implements View.OnClickListener {

    /**
     * Fragment whose activity, monitor handler, monitor runnable and awaited device the branches
     * read or change.
     */
    public final DeviceIdentityFragment owner;
    /**
     * 0 confirms whichever flow is running, 1 confirms an attach, 2 confirms a detach; any other
     * value takes the cancel branch.
     */
    public final int actionId;

    public AssociationConfirmClickListener(DeviceIdentityFragment dev, int id) {
        this.owner = dev;
        this.actionId = id;
    }

    @Override
    public final void onClick(View v) {
        switch (this.actionId) {
            // Cancel path: reports a declined association with no device, and both activity checks
            // let it run after the fragment has lost its activity.
            default:
                final DeviceIdentityFragment fragment = this.owner;

                Logger2.verbose("h", "onClick: objCancelButtonView");
                if (fragment.activity != null) {
                    fragment.activity.getModule().requestMonitorStop();
                }
                // Removing the runnable and dropping the handler keeps a queued monitor check from
                // firing after the user has decided.
                if (fragment.monitorHandler != null) {
                    fragment.monitorHandler.removeCallbacks(fragment.monitorRunnable);
                    fragment.monitorHandler = null;
                }

                if (fragment.activity != null) {
                    fragment.activity.onDeviceAssociationConfirm(false, false, null);
                }

                return;
            case 0:
                final DeviceIdentityFragment fragment2 = this.owner;

                Logger2.verbose("h", "onClick: mobjConfirmAndFinishButtonView");
                fragment2.activity.getModule().requestMonitorStop();
                if (fragment2.monitorHandler != null) {
                    fragment2.monitorHandler.removeCallbacks(fragment2.monitorRunnable);
                    fragment2.monitorHandler = null;
                }

                // The flow state comes from the activity; DETACHING and ATTACHING each pass the
                // awaited device on, and any other state only logs a warning.
                if (fragment2.getFlowState() == AttachState.DETACHING) {
                    fragment2.activity.onDeviceDetachConfirm(false, fragment2.awaitedDevice);
                    // Only this finish path sets ignoreResult; the continue paths in cases 1 and 2
                    // leave it unchanged.
                    fragment2.ignoreResult = true;
                    // Detach requests are counted for analytics with a BUTTON origin tag; attach
                    // confirmations are not counted.
                    EventRecorder.recordEvent(new AnalyticsCounter(AssociationType.DEVICE_DISASSOCIATION_REQ).addTag(Tag.ORIGIN, "BUTTON"));
                } else if (fragment2.getFlowState() == AttachState.ATTACHING) {
                    fragment2.activity.onDeviceAssociationConfirm(true, false, fragment2.awaitedDevice);
                    fragment2.ignoreResult = true;
                } else {
                    Logger2.warn("h", "onClick: mobjConfirmAndFinishButtonView: WARN: no flow?");
                }

                return;
            case 2:
                final DeviceIdentityFragment fragment3 = this.owner;

                Logger2.verbose("h", "onClick: mobjConfirmDetachAndContinueButtonView");
                // Both checks must hold, otherwise the click does nothing, not even stopping the
                // monitor.
                if ((fragment3.activity != null) && (fragment3.awaitedDevice != null)) {

                    fragment3.activity.getModule().requestMonitorStop();
                    if (fragment3.monitorHandler != null) {
                        fragment3.monitorHandler.removeCallbacks(fragment3.monitorRunnable);
                        fragment3.monitorHandler = null;
                    }

                    // Passes true where the finish path passes false, and records the same
                    // analytics counter.
                    fragment3.activity.onDeviceDetachConfirm(true, fragment3.awaitedDevice);
                    EventRecorder.recordEvent(new AnalyticsCounter(AssociationType.DEVICE_DISASSOCIATION_REQ).addTag(Tag.ORIGIN, "BUTTON"));
                }

                return;
            case 1:
                final DeviceIdentityFragment fragment4 = this.owner;

                Logger2.verbose("h", "onClick: mobjConfirmAttachAndContinueButtonView");
                if ((fragment4.activity != null) && (fragment4.awaitedDevice != null)) {
                    fragment4.activity.getModule().requestMonitorStop();
                    if (fragment4.monitorHandler != null) {
                        fragment4.monitorHandler.removeCallbacks(fragment4.monitorRunnable);
                        fragment4.monitorHandler = null;
                    }

                    // Same call as the finish path's attach branch except the second flag is true;
                    // no analytics event is recorded here.
                    fragment4.activity.onDeviceAssociationConfirm(true, true, fragment4.awaitedDevice);
                }

                return;
        }
    }

}
