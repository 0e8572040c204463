/*
 * Pairs an optional bed with an optional patient and offers static filters that pick items by the
 * bed's assignment state. The id and name accessors log a warning and return an empty string, not
 * null, when the part is missing. Each filter appends matches to the caller's list, or to a new
 * list when that is null, and returns it. Items without a bed never match.
 */
package core;

import app.archive.Logger2;

import java.util.ArrayList;
import java.util.Iterator;

public class DomainItem {

    public BedInfo bed = null;

    public PatientData patient = null;

    public DomainItem() {
    }

    /**
     * When both are given, the patient's admission points at this bed, so PatientData.getBedName
     * then reports this bed's name.
     */
    public DomainItem(final BedInfo bedInfo, final PatientData patientData) {
        this.bed = bedInfo;
        this.patient = patientData;
        if (bedInfo != null && patientData != null) {
            patientData.admission = bedInfo;
        }
    }

    public final String getBedId() {
        if (this.hasBed()) {
            return this.bed.id;
        }
        Logger2.warn("c", "getBedID: WARN: domain item has no bed!");
        return "";
    }

    public final String getBedName() {
        if (this.hasBed()) {
            return this.bed.name;
        }
        Logger2.warn("c", "getBedName: WARN: domain item has no bed!");
        return "";
    }

    public final String getPatientId() {
        if (this.hasPatient()) {
            return this.patient.id;
        }
        Logger2.warn("c", "getPatientID: WARN: domain item has no patient!");
        return "";
    }

    /** The bed and patient ids as the body of a collect request. */
    public final String toXml() {
        StringBuilder sb = new StringBuilder();
        // Bed element first, then patient. A missing part drops its element, so an item with
        // neither gives an empty string.
        if (this.hasBed()) sb.append("<BedID>").append(this.bed.id).append("</BedID>");
        if (this.hasPatient()) sb.append("<PatientID>").append(this.patient.id).append("</PatientID>");
        return sb.toString();
    }

    public final boolean hasBed() {
        return this.bed != null;
    }

    public final boolean hasPatient() {
        return this.patient != null;
    }

    @Override
    public final String toString() {
        BedInfo bedInfo = this.bed;
        // Only the bed is printed; the patient is always shown as ***.
        return "DomainItem: {bed=" + bedInfo + ", patient=***}";
    }

    /**
     * items must not be null, since its size is read first. Given three items where one bed is
     * assigned to me, that one item is appended. An empty list only logs a warning and returns
     * result as it came.
     */
    public static ArrayList filterAssignedToMe(ArrayList items, ArrayList result) {
        String tag = "c";
        if (result == null) {
            result = new ArrayList();
        }

        if (items.size() != 0) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                DomainItem item = (DomainItem) iterator.next();
                if (item.hasBed() && item.bed.assignedToMe) {
                    result.add(item);
                }
            }
        } else {
            Logger2.warn(tag, "filterOnAssignedToMe: WARN: domain is null or empty");
        }

        return result;
    }

    /**
     * Needs assigned to others but not to me, so a bed flagged for both goes only to
     * filterAssignedToMe.
     */
    public static ArrayList filterAssignedToOthers(ArrayList items, ArrayList result) {

        if (result == null) {
            result = new ArrayList();
        }

        DomainItem item;
        if (items.size() != 0) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                item = (DomainItem) iterator.next();
                if (item.hasBed() && !item.bed.assignedToMe && item.bed.assignedToOthers) {
                    result.add(item);
                }
            }
        } else {
            Logger2.warn("c", "filterOnAssignedToOthers: WARN: domain is null or empty");
        }

        return result;
    }

    /**
     * Keeps items whose bed reports itself disconnected through BedInfo.isDisconnected.
     */
    public static ArrayList filterDisconnected(ArrayList items, ArrayList result) {
        String tag = "c";

        if (result == null) {
            result = new ArrayList();
        }

        if (items.size() != 0) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                DomainItem item = (DomainItem) iterator.next();
                if (item.hasBed() && item.bed.isDisconnected()) {
                    result.add(item);
                }
            }
        } else {
            Logger2.warn(tag, "filterOnDisconnected: WARN: domain is null or empty");
        }

        return result;
    }

    /**
     * Because matches are appended, passing one list to several filters merges their results, and
     * an item that matches two filters is added twice.
     */
    public static ArrayList filterUnassigned(ArrayList items, ArrayList result) {
        if (result == null) {
            result = new ArrayList();
        }

        DomainItem item;
        if (items.size() != 0) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                item = (DomainItem) iterator.next();
                if (item.hasBed() && item.bed.isUnassigned()) {
                    result.add(item);
                }
            }
        } else {
            Logger2.warn("c", "filterOnUnassigned: WARN: domain is null or empty");
        }

        return result;
    }
}
