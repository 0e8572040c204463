package app.position.ir;

import com.dorsaza.app.digistatmobile.modules.position.PositionModule;

/**
 * PositionSource receives positions from a location source and forwards them to the PositionModule.<br>
 * Be aware that this does no threading itself - whoever uses it is responsible for calling methods
 * for a PositionSource in the right thread.
 */
public abstract class PositionSource {
    /**
     * The PositionModule instance used to report positions.
     */
    public PositionModule positionModule = null;
    /**
     * The source ID used to report positions to the PositionModule.
     */
    public int sourceId = 0;

    /**
     * Create a PositionSource.
     */
    public PositionSource() {
    }

    /**
     * Stop listening to Locations.
     */
    public abstract void stop();

    /**
     * Release the source.
     */
    public abstract void release();

} // class PositionSource
