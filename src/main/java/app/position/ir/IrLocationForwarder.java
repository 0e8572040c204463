package app.position.ir;

import com.ralvenex.myco.ir.IrLocation;
import com.ralvenex.myco.ir.IrLocationManager;
import com.dorsaza.app.digistatmobile.modules.position.PositionModule;

/**
 * Callback bridge to adapt value objects received from the IrLocationManager to generic PositionSource
 */
public final class IrLocationForwarder implements IrLocationManager.IrLocationListener {
    public final IrPositionSource source;

    /**
     * The normal constructor
     *
     * @param irPositionSource The PositionSource that catches the values through this forwarder
     */
    public IrLocationForwarder(IrPositionSource irPositionSource) {
        source = irPositionSource;
    }

    /**
     * @param location IrLocation containing the value object of the received location
     */
    @Override
    public void onLocation(IrLocation location) {
        // Null locations and "no location" markers are dropped, so the module only hears about a
        // real location code.
        if ((location == null) || location.isNoLocation()) {
            return;
        }
        PositionModule module = source.positionModule;
        // With no module attached the update is discarded, not queued; the module and id are read
        // afresh on each callback.
        if (module != null) {
            String code = String.valueOf(location.getLocationCode());
            int sourceId = source.sourceId;
            location.getLastTimestamp().getTime();
            module.reportPosition(code, sourceId, false, false);
        }
    }
}
