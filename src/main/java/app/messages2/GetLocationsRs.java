package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.Location;
import java.util.ArrayList;

/**
 * Server answer GetLocations_RS: the locations with their beds.
 */
public final class GetLocationsRs extends CommandResponse {
    public final ArrayList<Location> locations = new ArrayList<>();

    public final ArrayList<Location> getLocations() {
        return this.locations;
    }
}
