/*
 * Wraps a possibly null domain item and reads bed and patient fields through it. The getters
 * return null instead of failing when the item or the needed part is missing.
 */
package core;

public class DomainItemContainer {

    public DomainItem item;

    public DomainItemContainer() {
        item = null;
    }

    public DomainItemContainer(final DomainItem item) {
        this.item = item;
    }

    public final String getBedId() {
        return this.hasBed() ? this.item.bed.id : null;
    }

    public String getPatientId() {
        return this.hasPatient() ? this.item.patient.id : null;
    }

    public final String getPatientRef() {
        return this.hasPatient() ? this.item.patient.reference : null;
    }

    /**
     * Returns the patient id, the same value as getPatientId, not the code text.
     */
    public final String getPatientCode() {
        return this.hasPatient() ? this.item.patient.id : null;
    }

    public final boolean hasBed() {
        DomainItem current = this.item;
        return current != null && current.hasBed();
    }

    public final boolean hasPatient() {
        DomainItem current = this.item;
        return current != null && current.hasPatient();
    }

    public final String getBedName() {
        return this.hasBed() ? this.item.getBedName() : null;
    }

    /**
     * An item counts as a central-unit item when its bed has a non-empty ward, and
     * getCentralUnitName returns that ward.
     */
    public final boolean isCentralUnitItem() {
        return this.hasBed() && this.item.bed.ward != null && !this.item.bed.ward.isEmpty();
    }

    public final String getCentralUnitName() {
        return this.isCentralUnitItem() ? this.item.bed.ward : null;
    }

    /**
     * Here item must not be null, unlike for the getters, and the patient is printed through
     * PatientData.toString.
     */
    @Override
    public String toString() {
        DomainItem current = this.item;
        BedInfo bed = current.bed;
        PatientData patient = current.patient;
        return "DomainItemContainer: {bed=" + bed + ", patient=" + patient + "}";
    }
}
