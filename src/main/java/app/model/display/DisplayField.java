/*
 * Holds the key, name, value, label and unit of one shown field with an editable flag, and formats
 * them as text for display and for debugging.
 */
package app.model.display;

public class DisplayField {

    public String key = "";
    public String name = "";
    public String value = "";
    public String label = "";
    public String unit = "";

    public boolean editable;

    public String toDisplayText() {
        // An empty label falls back to name, e.g. name HR, value 72 and unit bpm give "HR 72 bpm".
        return String.format("%s %s %s", label.length() > 0 ? label : name, value, unit);
    }


    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return String.format(
                "{name: %s, label: %s, value: %s, unit: %s, editable: %s}",
                name, label, value, unit, editable
        );
    }
}
