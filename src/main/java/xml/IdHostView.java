package xml;

import core.BedInfo;

/**
 * A bed as the domain messages carry it: each field holds the text of its tag.
 */
public final class IdHostView {
    public String bedId;
    public String bedName;
    public String bedIndex;
    public String bedCode;
    public String uniteCode;
    public String isMine;
    public String isInCharge;
    public String isInChargeDisconnected;
    public String locationRef;
    public String locationName;
    public String locationCode;
    public String patientRef;
    public String alarmed;
    public String online;
    public String active;

    public final BedInfo toBed() {
        BedInfo bed = new BedInfo();
        bed.id = text(this.bedId);
        bed.name = text(this.bedName);
        bed.location = text(this.locationName);
        bed.room = text(this.locationCode);
        bed.patientId = text(this.patientRef);
        bed.assignedToMe = flag(this.isMine);
        bed.assignedToOthers = flag(this.isInCharge);
        bed.inChargeDisconnected = flag(this.isInChargeDisconnected);
        bed.isAlarmed = flag(this.alarmed);
        bed.isOnline = flag(this.online);
        bed.isActive = flag(this.active);
        return bed;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static boolean flag(String value) {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
