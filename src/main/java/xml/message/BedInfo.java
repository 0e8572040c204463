/*
 * Holds one bed's display data as strings and flags, defaulting to empty, false, or type "0".
 */
package xml.message;

public final class BedInfo {
    public String bedId = "";
    public String name = "";
    public String serial = "";
    public String type = "0";
    public boolean selected = false;
    public String status = "";
    public String alarmText = "";
    public String alarmCount = "";
    public boolean cdasDisconnectedAlarm = false;
}
