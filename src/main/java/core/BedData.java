package core;

/**
 * A bed of the ward as a domain item holds it: its ids and names, where it stands, and its status.
 */
public final class BedData {
    public String id = "";
    public String name = "";
    public String code = "";
    public String label = "";
    public String roomName = "";
    public String roomId = "";
    public String wardId = "";
    public String wardName = "";
    public String floor = "";
    public String building = "";
    public String status = "";
    public String notes = "";
    public String bedIndex = "";
    public String locationRef = "";
    public String patientRef = "";
    public String uniteCode = "";
    public boolean mine;
    public boolean inCharge;
    public boolean inChargeConnected;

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
        this.mine = value;
    }

    public final void setInCharge(boolean value) {
        this.inCharge = value;
    }

    public final void setInChargeConnected(boolean value) {
        this.inChargeConnected = value;
    }
}
