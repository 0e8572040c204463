package xml.message;

import xml.CommandResponse;

/**
 * The alarm status of one bed as the server sends it: status, alarm text and the number of
 * alarmed devices.
 */
public final class UpdateStatusResponse extends CommandResponse {
    public String bedId = "";
    public String status = "";
    public String alarmText = "";
    public String alarmCount = "";
    public String ackId = "";
    public boolean cdasDisconnectedAlarm = false;

    /** Returns the number of alarmed devices; 0 when the server sent none or no number. */
    public final int countDeviceAlarms() {
        try {
            return Integer.parseInt(this.alarmCount.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
