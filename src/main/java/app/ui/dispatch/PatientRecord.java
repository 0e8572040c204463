/*
 * Container item holding one PatientData, one core BedInfo and a BedCounter. The no-arg
 * constructor leaves all three as freshly made defaults, while the DomainItem constructor fills
 * patient and bed from the item's fields. The getters hand out the live patient and bed objects,
 * so a caller who changes them changes this record.
 */
package app.ui.dispatch;

import core.BedInfo;
import core.DomainItem;
import core.DomainItemContainer;
import core.PatientData;

public final class PatientRecord extends DomainItemContainer {
    public final PatientData patient;
    public final BedInfo bed;
    /**
     * Unlike patient and bed, bedList is not final and can be replaced after construction.
     */
    public BedCounter bedList;
    public PatientRecord() {
        super();
        this.patient = new PatientData();
        this.bed = new BedInfo();
        this.bedList = new BedCounter();
    }

    public final PatientData getPatient() {
        return this.patient;
    }

    public final BedInfo getBed() {
        return this.bed;
    }

    @Override
    public String toString() {
        // The text comes from the toString of PatientData and BedInfo; bedList is not printed.
        return "Patient {" + this.patient + "}, Bed {" + this.bed + "}";
    }
    /**
     * Item must be non-null. Only the listed patient and bed fields are copied into fresh objects,
     * so this record shares no PatientData or BedInfo with item. When item lacks a patient or bed,
     * the empty defaults stay. bedList always starts fresh.
     */
    public PatientRecord(DomainItem item) {
        super(item);

        this.patient = new PatientData();
        this.bed = new BedInfo();
        this.bedList = new BedCounter();

        if (item.hasPatient()) {
            this.patient.id = item.patient.id;
            this.patient.reference = item.patient.reference;

            this.patient.suffix = item.patient.suffix;
            this.patient.lastName = item.patient.lastName;
            this.patient.sex = item.patient.sex;
            this.patient.flagged = item.patient.flagged;
            this.patient.codeText = item.patient.codeText;

            this.patient.birthDate = item.patient.birthDate;
        }

        if (item.hasBed()) {

            this.bed.id = item.bed.id;
            this.bed.name = item.bed.name;
            this.bed.code = item.bed.code;
            this.bed.label = item.bed.label;
            this.bed.roomName = item.bed.roomName;
            this.bed.roomId = item.bed.roomId;
            this.bed.wardId = item.bed.wardId;
            this.bed.wardName = item.bed.wardName;
            this.bed.floor = item.bed.floor;
            this.bed.building = item.bed.building;
            this.bed.status = item.bed.status;
            this.bed.notes = item.bed.notes;
        }
    }

}
