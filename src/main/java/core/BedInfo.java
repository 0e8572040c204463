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

    @Override public final String toString() {
        return String.format("{id: %s, name: %s, patientId: %s, mine: %s, others: %s}", this.id, this.name, this.patientId, this.assignedToMe, this.assignedToOthers);
    }
}
