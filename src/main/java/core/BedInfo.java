package core;

/**
 * A bed of the domain, with its place, its patient and how it is assigned to the user.
 */
public final class BedInfo {
    public String id = "";
    public String name = "";
    public String type = "";
    public String ward = "";
    public String section = "";
    public String room = "";
    public String location = "";
    public String patientId = "";
    public String status = "";
    public boolean isAlarmed;
    public boolean isOnline;
    public boolean isActive;
    public boolean assignedToMe;
    public boolean assignedToOthers;
    public boolean inChargeDisconnected;
    public boolean hidden;
    public String code = "";
    public String label = "";
    public String roomName = "";
    public String roomId = "";
    public String wardId = "";
    public String wardName = "";
    public String floor = "";
    public String building = "";
    public String notes = "";
    public String bedIndex = "";
    public String locationRef = "";
    public String patientRef = "";
    public String uniteCode = "";
    /** A bed of a fixed place: the diary keeps it whatever the patient filter. */
    public boolean isFixed;

    public final boolean isAssignedToMe() {
        return this.assignedToMe;
    }

    public final boolean isAssignedToOthers() {
        return this.assignedToOthers;
    }

    public final boolean isUnassigned() {
        return !this.assignedToMe && !this.assignedToOthers;
    }

    public final boolean isDisconnected() {
        return this.inChargeDisconnected;
    }

    public final void setBedId(String value) {
        this.id = value;
    }

    public final void setBedName(String value) {
        this.name = value;
    }

    public final void setBedCode(String value) {
        this.code = value;
    }

    public final void setBedIndex(String value) {
        this.bedIndex = value;
    }

    public final void setLocationRef(String value) {
        this.locationRef = value;
    }

    public final void setPatientRef(String value) {
        this.patientRef = value;
    }

    public final void setUniteCode(String value) {
        this.uniteCode = value;
    }

    public final void setMine(boolean value) {
        this.assignedToMe = value;
    }

    public final void setInCharge(boolean value) {
        this.assignedToOthers = value;
    }

    public final void setInChargeConnected(boolean value) {
        this.inChargeDisconnected = !value;
    }

    @Override public final String toString() {
        return String.format("{id: %s, name: %s, patientId: %s, mine: %s, others: %s}", this.id, this.name, this.patientId, this.assignedToMe, this.assignedToOthers);
    }
}
