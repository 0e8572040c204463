/*
 * Builds the XML reply to an add or remove technical-alarms command, listing the ids of a given
 * alarm list. prepareResponse fills alarmIds and sets command, and buildXml writes both, so
 * prepareResponse is called first; mode 0 selects the add reply and any other mode the remove
 * reply.
 */
package alarm;

import app.alarm.Alarm;
import xml.CommandResponse;

import java.util.ArrayList;

public final class AlarmResponse extends CommandResponse {

    public final int mode;

    public final ArrayList<String> alarmIds = new ArrayList<>();


    @Override
    public final String buildXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Communication</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>")
                .append(command)
                .append("</Command><Status>OK</Status><UTCTimestamp>");
        // The timestamp is in whole seconds, e.g. 12345 milliseconds becomes 12.
        long j = 1000;
        String sb2 = new StringBuilder(sb.append(String.valueOf(System.currentTimeMillis() / j)).append("</UTCTimestamp><Body><Alarms>"))
                .toString();
        ArrayList<String> arrayList = alarmIds;

        // Each id becomes one Alarm element holding an ID; with no ids the Alarms element is left
        // empty.
        for (String str : (ArrayList<String>) arrayList) {
            StringBuilder sb3 = new StringBuilder();
            sb2 = sb3.append(sb2).append("<Alarm><ID>").append(str).append("</ID></Alarm>").toString();
        }

        String sb4 = sb2 + "</Alarms></Body></MobileMessage>";

        return sb4;
    }

    public final void prepareResponse(AlarmList alarmList) {
        switch (mode) {
            case 0: {
                collectAlarmIds(alarmList);
                command = "AddTechnicalAlarms_RS";

                break;
            }
            default: {
                collectAlarmIds(alarmList);
                command = "RemoveTechnicalAlarms_RS";
            }
        }
    }

    public final void collectAlarmIds(AlarmList alarmList) {
        // Clears command and ids first, so a repeated call replaces rather than appends;
        // prepareResponse sets the command name afterwards.
        command = "";
        ArrayList<String> idList = alarmIds;
        idList.clear();

        ArrayList<Alarm> alarmArray = alarmList.alarms;
        for (Alarm alarm : alarmArray) {
            // Ids are written as the decimal string of each alarm's id.
            String str = String.valueOf(alarm.id);

            idList.add(str);
        }
    }

    public AlarmResponse(int i) {

        super();
        this.mode = i;
    }
}
