/*
 * Location holding its beds, with a filter for beds that have no patient.
 */
package app.ui.dispatch;

import java.util.ArrayList;

public final class Location {
    public String id;
    public String name;
    public ArrayList<Bed> beds;

    /**
     * Builds a new list of the beds whose hasPatient is false, in their original order; beds must
     * not be null.
     */
    public final ArrayList<Bed> getAvailableBeds() {
        ArrayList<Bed> free = new ArrayList<>();

        for (Bed bed : this.beds) {
            if (!bed.hasPatient) {
                free.add(bed);
            }
        }

        return free;
    }

    @Override
    public String toString() {
        String format = "location: {id: %s, name: %s, beds: %s}";
        String idValue = this.id;
        String nameValue = this.name;
        ArrayList<Bed> bedsValue = this.beds;

        return String.format(format, idValue, nameValue, bedsValue);
    }
}
