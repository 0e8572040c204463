/*
 * Code, label and detail text, all starting as empty strings.
 */
package app.cdss.model;

public final class LabeledValue {
    public String code;
    public String label;
    public String detail;

    public LabeledValue() {
        this.label = "";
        this.detail = "";
        this.code = "";
    }

    @Override
    public String toString() {
        // code is not printed, and a new instance prints " ()".
        return this.label + " (" + this.detail + ")";
    }
}
