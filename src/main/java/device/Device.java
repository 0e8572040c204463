package device;

import app.archive.Logger2;
import app.dataset.Tools;
import app.version3.DeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Children are keyed by getKey, which joins name, device id, number and driver id without
 * separators. addChildDevice keeps the first device for a key, and the key is not recomputed if
 * those fields change later. clone is shallow, so the copy shares childDevices, observations and
 * status. equals and hashCode ignore children, observations, hasAlarm and hasWarning, and they
 * compare status only by level name.
 */
public final class Device implements Cloneable {
    /**
     * number is compared as an integer when children are sorted. setDriverId keeps the previous
     * value on null, empty or non-numeric input.
     */
    public String name = ""; public int driverId = 0; public String deviceId = ""; public String number = ""; public String category = "";
    /**
     * alarmTexts holds ';' separated entries and may be null. getAlarmTexts joins the non-empty
     * entries with line separators, so "a;;b" gives two lines. statusCode counts as valid only if
     * it has a non-blank character and Tools.parseSubType does not return 1 for it.
     */
    public String statusCode = ""; public String alarmTexts = ""; public String location = "";
    public boolean hasWarning = false; public boolean hasAlarm = false; public boolean monitored = false; public boolean flagged = false;
    public boolean pending = false; public boolean locked = false; public boolean canAct = false;
    /**
     * getWorstStatus may replace this with a child's object, and the two are then shared.
     */
    public AlarmInfo status = new AlarmInfo();
    /** When the device's record last changed. */
    public long lastUpdate = 0;
    /** The list of the child devices. */
    public final LinkedHashMap<String, Device> childDevices = new LinkedHashMap<>();
    /** The list of the measures associated to the device. */ public final ArrayList<DeviceParam> observations = new ArrayList<>();
    /** Sets the device's name to the specified value. */
    public final void setName(String name) { if (name==null || name.isEmpty()) { Logger2.warn("e", "setName: WARN: name supplied is null or invalid"); } this.name = name; }
    /** Sets the device number to the specified value. */
    public final void setNumber(String number) { this.number = number==null ? "" : number; }
    /** Sets the device category to the specified value. */
    public final void setCategory(String category) { this.category = category==null ? "" : category; }
    /** Sets the device status code to the specified value. */
    public final void setStatusCode(String code) { this.statusCode = code==null ? "" : code; }
    /** Sets the device id to the specified value. */
    public final void setDeviceId(String id) { this.deviceId = id==null ? "" : id; }
    /** Sets the device alarm message to the specified value. */
    public final void setAlarmTexts(String text) { this.alarmTexts = text; }
    /** Sets the device location to the specified value. */
    public final void setLocation(String location) { this.location = location; }
    /** The number of the physical device, as the server reports it; empty when none. */
    public String physicalNumber = "";
    /** Sets the physical device number to the specified value. */
    public final void setPhysicalDeviceNumber(String number) { this.physicalNumber = number==null ? "" : number; }
    /** Replaces the observations with the ones in the specified list. */
    public final void setObservations(ArrayList<DeviceParam> list) { if (list != null) { observations.clear(); if (!list.isEmpty()) { observations.addAll(list); } } }
    /** Replaces each observation whose code is in the list and adds the list's new codes. */
    public final void updateParams(ArrayList<DeviceParam> list) { if (list == null) { return; } for (DeviceParam param : list) { int index = -1; for (int n = 0; n < observations.size(); n++) { if (Objects.equals(observations.get(n).code, param.code)) { index = n; break; } } if (index >= 0) { observations.set(index, param); } else { observations.add(param); } } }
    /** Gets a list of the devices which are bound to this one, are monitored and currently alarmed. */
    public final ArrayList<Device> getMonitoredDevices() { ArrayList<Device> list = new ArrayList<>(); if (monitored && status.isAlertLevel()) { list.add(this); } for (Device child : getSortedChildren()) { if (child.monitored && child.status.isAlertLevel()) { list.add(child); } } return list; }
    /** Checks whether the object has any sub-devices that are flagged. */
    public final boolean isLocked() { return locked; }

    /** The words of the device's last run state ("MediumPriorityAlarm" reads "Medium priority alarm"), empty when it has none. */
    public final String statusLabel() {
        if (status.lastStatus == null) {
            return "";
        }
        String words = status.lastStatus.label.replaceAll("(?<=[a-z])([A-Z])", " $1");
        return words.isEmpty() ? "" : words.charAt(0) + words.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    public final boolean hasFlaggedChild() { for (Device child : childDevices.values()) { if (child.flagged) { return true; } } return false; }
    /** Checks whether the object has any sub-devices that are monitored. */
    /** Whether this device groups other devices under it. */
    public final boolean isGroup() { return !this.childDevices.isEmpty(); }
    public final boolean hasMonitoredChild() { for (Device child : childDevices.values()) { if (child.monitored) { return true; } } return false; }
    /** Sets the device monitored state to the value provided. */
    public final void setMonitored(boolean monitored) { this.monitored = monitored; }
    /** Sets the driver id parsed from the specified string. */
    public final void setDriverId(String driverId) { if (driverId==null || driverId.isEmpty()) { Logger2.debug("e", "setDriverIdFromString: value supplied is null or invalid"); return; } try { this.driverId = Integer.parseInt(driverId); } catch (Exception e1) { e1.printStackTrace(); } }
    /** Sets the device alarmed state to the value provided. */
    public final void setHasAlarm(boolean alarmed) { this.hasAlarm = alarmed; }
    /** Sets the device flag state to the value provided. */
    public final void setFlagged(boolean flagged) { this.flagged = flagged; }
    /** Sets the device warning state to the value provided. */
    public final void setHasWarning(boolean alerted) { this.hasWarning = alerted; }
    /** Sets the device run status to the object provided. */
    public final void setStatus(AlarmInfo status) { this.status = status; }
    /** Checks whether the status code is valid. */
    public final boolean isValidStatusCode() { for (int position = 0; position < statusCode.length(); ) { int ch = statusCode.codePointAt(position); if (Character.isWhitespace(ch)) { position += Character.charCount(ch); } else if (Tools.parseSubType(statusCode) == 1) { break; } else { return true; } } return false; }
    /** Gets the icon resource (drawable id) which corresponds to the alarm and warning states. */
    public final int getIconResId() {
        // An infusion device takes its icon only from its children: any alarmed child wins over
        // warnings, and the device's own flags are ignored. 0 means no icon. isInfusion needs an
        // INFUSION category and decides by the first observation coded "101": a non-blank value
        // must equal deviceId, otherwise number must be "0". Without such an observation it
        // returns false.
        if (isInfusion()) {
            boolean hasWarning = false; for (Device child : getSortedChildren()) { if (child.hasAlarm) { return 2131231477; } if (child.hasWarning) { hasWarning = true; } }
            return hasWarning ? 2131231525 : 0;
        }
        if (this.hasAlarm) { return 2131231477; }
        if (this.hasWarning) { return 2131231525; }
        return 0;
    }
    /** Amends an alarm message (formatted text) and return it. */
    public final String getAlarmTexts() { if (alarmTexts==null) { return ""; } StringBuilder sb = new StringBuilder(); String[] parts = alarmTexts.split(";"); for (int i=0; i < parts.length; i++) { if (!parts[i].isEmpty()) { sb.append(parts[i]); if (i != parts.length - 1) { sb.append(System.lineSeparator()); } } } return sb.toString(); }
    /** Gets a unique key for the object. */
    public final String getKey() { return String.format(java.util.Locale.getDefault(), "%s%s%s%d", name, getDeviceId(), number, driverId); }
    /** Gets the device id, guaranteed to return a non-null value. */
    public final String getDeviceId() { return deviceId == null ? "" : deviceId; }
    /** Gets an observation value for a specified value code. */
    public final String getObservationField(String value, String fieldName) {
        if (value != null) {
            // This loop only checks that value is not blank, and its body returns at the first
            // non-whitespace character. value is not trimmed, so " 101" matches no code.
            for (int codePos = 0; codePos < value.length(); ) { int ch = value.codePointAt(codePos); if (Character.isWhitespace(ch)) { codePos += Character.charCount(ch); } else {
                boolean blankField = true;
                if (fieldName != null) {
                    for (int namePos = 0; namePos < fieldName.length(); ) {
                        int ch2 = fieldName.codePointAt(namePos); if (Character.isWhitespace(ch2)) { namePos += Character.charCount(ch2); } else { blankField = false; break; }
                    }
                }
                if (blankField) { fieldName = "Value"; } // no field name given: default to the value
                // The first observation whose code equals value exactly is used.
                DeviceParam objParam = null; for (int n = 0; n < observations.size(); n++) { DeviceParam r = observations.get(n); if (value.equals(r.code)) { objParam = r; break; } }
                if (objParam == null) return "";
                // Field names match in any letter case. "Time" and "DateTime" read the same field,
                // and an unknown name gives an empty string.
                if (fieldName.equalsIgnoreCase("Name")) {
                    return objParam.name != null ? objParam.name : "";
                } else if (fieldName.equalsIgnoreCase("Unit")) {
                    return objParam.unit != null ? objParam.unit : "";
                } else if (fieldName.equalsIgnoreCase("Code")) {
                    return objParam.code != null ? objParam.code : "";
                } else if (fieldName.equalsIgnoreCase("Time") || fieldName.equalsIgnoreCase("DateTime")) {
                    return objParam.time != null ? objParam.time : "";
                } else if (fieldName.equalsIgnoreCase("DeviceNumber")) {
                    // A matching observation is still required, even though the result comes from
                    // the device.
                    return this.number;
                } else if (!fieldName.equalsIgnoreCase("Value")) {
                    return "";
                }
                return objParam.value != null ? objParam.value : "";
            } }
            return "";
        }
        return "";
    }
    /** Checks whether the current object is an infusion device. */
    public final boolean isInfusion() { DeviceType objType = Tools.parseType(this.category); if (objType == DeviceType.INFUSION) { for (DeviceParam msg : observations) { if (msg.code != null && "101".equals(msg.code)) { if (msg.value != null) { for (int charPointer = 0; charPointer < msg.value.length(); ) { int codePoint = msg.value.codePointAt(charPointer); if (Character.isWhitespace(codePoint)) { charPointer += Character.charCount(codePoint); continue; } return msg.value.equals(this.deviceId); } } return "0".equals(this.number); } } } return false; }
    /** Gets the worst status of the current object or any of its children. */
    public final AlarmInfo getWorstStatus() {
        // The worst level is re-read on each pass, so this ends at the highest child code, and
        // ties keep the current status. The child's AlarmInfo is adopted, not copied, and
        // this.status stays changed after the call.
        for (Device child : childDevices.values()) { PowerState currentLevel = child.status.getLevel(); PowerState worstLevel = this.status.getLevel(); if (currentLevel.code > worstLevel.code) { this.status = child.status; } }
        return this.status;
    }
    /** Gets the children of this object, sorted by number. */
    public final ArrayList<Device> getSortedChildren() { ArrayList<Device> children = new ArrayList<>(this.childDevices.values()); Collections.sort(children, new ListSorter(this, 0)); return children; }
    /** Adds a child device under its key, if not already present. */
    public final void addChildDevice(Device itemChild) { if (!childDevices.containsKey(itemChild.getKey())) { childDevices.put(itemChild.getKey(), itemChild); } }
    /** Returns a string description of the object. */
    @Override public final String toString() { return String.format("{key: %s, name: %s, driverId: %d, number: %s, isAlarmed: %s, status: %s, strStatus: %s}", getKey(), this.name, this.driverId, this.number, status.isAlertLevel(), status, ""); }
    /** Returns a shallow copy of the object. */
    @Override public final Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); } }
    /** Checks if the object is equal to the one supplied. */
    @Override public final boolean equals(Object o) {
        if (o instanceof Device) {
            Device objInfo = (Device) o;
            // Status is compared by level only, so devices at the same level but in different run
            // states are equal.
            return this.driverId == objInfo.driverId
                    && this.monitored == objInfo.monitored && this.flagged == objInfo.flagged
                    && Objects.equals(this.name, objInfo.name)
                    && Objects.equals(this.deviceId, objInfo.deviceId)
                    && Objects.equals(this.number, objInfo.number)
                    && Objects.equals(this.category, objInfo.category)
                    && Objects.equals(this.statusCode, objInfo.statusCode)
                    && Objects.equals("", "")
                    && Objects.equals(this.alarmTexts, objInfo.alarmTexts)
                    && Objects.equals(this.location, objInfo.location)
                    && this.status.equals(objInfo.status);
        }
        return false;
    }
    /** Gets the hashcode signature for the object, to see if this is different compared to another one. */
    @Override public final int hashCode() { return Objects.hash(name, driverId, deviceId, number, category, statusCode, "", alarmTexts, location, monitored, flagged, status.toString()); }
}
