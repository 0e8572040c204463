package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.Location2;
import java.util.ArrayList;

/**
 * Server answer GetLocations_RS: the locations with their beds.
 */
public final class GetLocationsRs extends CommandResponse {
    public final ArrayList<Location2> locations = new ArrayList<>();

    public final ArrayList<Location2> getLocations() {
        return this.locations;
    }
}
