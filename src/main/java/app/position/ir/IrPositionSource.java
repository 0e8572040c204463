package app.position.ir;

import com.ralvenex.myco.ir.IrLocationManager;

/**
 * IrPositionSource uses the IrLocationManager to get location changes and inform the PositionModule
 */
public final class IrPositionSource extends PositionSource {
    public IrLocationManager ilm = null;

    /*
        Callback forwarder binding the IrPositionSource to the IrLocationListener
     */
    public IrLocationForwarder listener = null;

    public IrPositionSource() {
    }

    /*
        Stop listening to IrLocations
     */
    @Override
    public void stop() {
        // A second stop returns here because ilm was cleared, so stop and release can be called
        // repeatedly.
        if (null == ilm) {
            return;
        }
        // Unregisters only when the manager reports IR capabilities; ilm is cleared either way.
        if (ilm.hasIrCapabilities()) {
            ilm.unRegister(listener);
        }
        ilm = null;
    }

    /*
        Same as stop()
     */
    @Override
    public void release() {
        stop();
    }

} // class IrPositionSource
