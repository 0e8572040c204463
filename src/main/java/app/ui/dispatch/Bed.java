/*
 * Bed with an id, a name and whether a patient occupies it, printed in a fixed format.
 */
package app.ui.dispatch;

public final class Bed {
    public String id;
    public String name;
    public boolean hasPatient;

    @Override
    public String toString() {
        // Printed for each bed inside Location.toString.
        return "f {id: " + this.id + ", name: " + this.name + ", hasPatient: " + this.hasPatient + "}";
    }
}
