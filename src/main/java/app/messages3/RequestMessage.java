/*
 * Serializes one of two request messages to XML, chosen by kind. Kind 0 turns a RecordingStatus's
 * counters, sampling value and start and stop times into a SetCollectStatus request. Kind 1 turns
 * a TimingSchedule's patient refs, time limits and alarm types into a GetPatientsDevicesEvents
 * request. The no-argument constructor leaves payload null, so a RecordingStatus must be assigned
 * to payload before toXml is called.
 */
package app.messages3;

import app.timing.TimingSchedule;
import java.util.Iterator;
import recordingstatus.CollectCounters;
import recordingstatus.RecordingStatus;

public final class RequestMessage extends app.messaging.AlarmNode {
    // kind 0 = SetCollectStatus request from a RecordingStatus, kind 1 = GetPatientsDevicesEvents request from a TimingSchedule
    public final int kind;
    /**
     * Holds a RecordingStatus for kind 0 or a TimingSchedule for kind 1; toXml casts it by kind,
     * so an object of the other type throws ClassCastException.
     */
    public Object payload;

    public RequestMessage() { super(); this.kind = 0; }
    public RequestMessage(TimingSchedule schedule) {
        super(); this.kind = 1; this.payload = schedule;
    }

    @Override
    public final String toXml() {
        switch (this.kind) {
            case 0: {
                RecordingStatus status = (RecordingStatus) this.payload;
                // The three id elements all come from counters: startCount fills PatientRef,
                // stopCount fills BedRef and errorCount fills LocationRef.
                int patientRef = status.counters.startCount;
                CollectCounters id = status.counters;
                String body = "<CollectStatus><CollectStatusID><PatientRef>" + patientRef + "</PatientRef><BedRef>" + id.stopCount
                        + "</BedRef><LocationRef>" + id.errorCount + "</LocationRef></CollectStatusID><SamplingSeconds>"
                        + status.sequence + "</SamplingSeconds><StartDateTimeUTC>" + status.startTime
                        + "</StartDateTimeUTC><EndDateTimeUTC>" + status.stopTime + "</EndDateTimeUTC></CollectStatus>";
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>SetCollectStatus_RQ</Command><Body>"
                        + body + "</Body></MobileMessage>";
            }
            // Reached for every kind other than 0, which through the constructors means kind 1.
            default: {
                TimingSchedule schedule = (TimingSchedule) this.payload;
                // Each ref becomes one paRef element, so the refs "a" and "b" give
                // "<paRef>a</paRef><paRef>b</paRef>", and an empty collection leaves PatientRefs
                // empty.
                Iterator refs = schedule.values.iterator();
                String alarmTypes = "";
                String patientRefs = "";
                while (refs.hasNext()) {
                    // Patient refs must be Strings and are escaped, so "a<b&c" is written as
                    // "a&lt;b&amp;c".
                    patientRefs = patientRefs + String.format("<paRef>%s</paRef>", escapeXml((String) refs.next()));
                }
                long start = schedule.startTime;
                // -1 means no start or end limit
                String startText = start == -1L ? "" : String.valueOf(start);
                long end = schedule.endTime;
                String endText = end == -1L ? "" : String.valueOf(end);
                // Each interval must be a Number and is truncated by intValue, so 3L gives
                // "<Type>3</Type>" and 2.9 gives "<Type>2</Type>".
                Iterator types = schedule.intervals.iterator();
                while (types.hasNext()) {
                    alarmTypes = alarmTypes + String.format("<Type>%d</Type>", ((Number) types.next()).intValue());
                }
                // The fixed module and command names and the fragments built above fill the
                // placeholders in order; a start or end of -1 leaves its element empty.
                return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><DevicesEventsFilter><PatientRefs>%s</PatientRefs><StarDateTime>%s</StarDateTime><EndDateTime>%s</EndDateTime><AlarmTypes>%s</AlarmTypes></DevicesEventsFilter></Body></MobileMessage>",
                        "ALARMSTATISTICSMOBILE", "AlarmStatisticsMobileManager", "GetPatientsDevicesEvents_RQ",
                        patientRefs, startText, endText, alarmTypes);
            }
        }
    }

    /**
     * Null passes through unchanged; only the characters &, < and > are replaced, and quotes are
     * left as they are.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Ampersand must be replaced first, or the "&" inside "&lt;" and "&gt;" would be escaped
        // again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
