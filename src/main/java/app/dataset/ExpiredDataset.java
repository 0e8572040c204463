/*
 * Holds four strings, patient ID, ade ID, timing and name, and prints them together; null fields
 * print as null.
 */
package app.dataset;

public final class ExpiredDataset {
    public String adeId;
    public String timing;
    public String patientId;
    public String name;

    @Override
    public final String toString() {
        return "ExpiredDataset: {patientID: " + this.patientId + ", adeID: " + this.adeId + ", timing: " + this.timing + ", name: " + this.name + "}";
    }
}
