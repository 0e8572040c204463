/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The patients' alarm statistics.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The Alarm statistics module (ALARMSTATISTICSMOBILE to AlarmStatisticsMobileManager), computed from
 * the alarm history of the devices in the data file's {@code <devices>} section (see ScmService): a
 * patient's devices are those of the bed the patient lies in, an alarm is a {@code <log>} whose type
 * is a low, medium or high priority state (5, 6, 7) and that is no end event, and it lasts until the
 * device's next log entry (or now); a window counts the alarms that began in it. Times on the wire are epoch seconds.
 */
public final class AlarmStatisticsService {

    /** The priorities by log type: low, medium, high. */
    private static final int LOW = 5;
    private static final int HIGH = 7;
    /** The width of one bar of the statistics chart, in seconds. */
    static final long BUCKET_SECONDS = 3600;

    private AlarmStatisticsService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("GetPatientsDevicesEventsStats_RQ", (s, rq) -> {
            long end = System.currentTimeMillis() / 1000;
            long start = seconds(rq.text("StartDateTime", ""), 0);
            String unknown = unknown(h, rq.texts("paRef"));
            if (unknown != null) {
                s.send(rq.ko("Unknown patient " + unknown));
                return;
            }
            StringBuilder body = new StringBuilder(start > 0 ? Xml.tag("StartDateTime", start) : "");
            for (String patient : rq.texts("paRef")) {
                Map<Long, int[]> buckets = new TreeMap<>();
                for (long[] alarm : alarms(h, patient, start, end, List.of()).values())
                    buckets.computeIfAbsent(alarm[0] / BUCKET_SECONDS * BUCKET_SECONDS, k -> new int[3])[(int) alarm[2] - LOW]++;
                body.append("<PatientDeviceEventStatistics>").append(Xml.tag("PatientRef", patient));
                for (Map.Entry<Long, int[]> b : buckets.entrySet())
                    body.append("<DeviceEventStat>").append(Xml.tag("HighPriorityCount", b.getValue()[2]))
                            .append(Xml.tag("MediumPriorityCount", b.getValue()[1]))
                            .append(Xml.tag("LowPriorityCount", b.getValue()[0]))
                            .append(Xml.tag("DateTimeUtc", b.getKey())).append("</DeviceEventStat>");
                body.append("</PatientDeviceEventStatistics>");
            }
            s.send(rq.ok(body.toString()));
        });
        server.on("GetPatientsDevicesEvents_RQ", (s, rq) -> {
            long now = System.currentTimeMillis() / 1000;
            long start = seconds(rq.text("StarDateTime", ""), 0);
            long end = Math.min(now, seconds(rq.text("EndDateTime", ""), now));
            String unknown = unknown(h, rq.texts("paRef"));
            if (unknown != null) {
                s.send(rq.ko("Unknown patient " + unknown));
                return;
            }
            List<Integer> types = new ArrayList<>();
            for (String type : rq.texts("Type"))
                types.add(Integer.parseInt(type) / 10);
            StringBuilder body = new StringBuilder();
            for (String patient : rq.texts("paRef")) {
                body.append("<PatientDeviceEvent>").append(Xml.tag("PatientRef", patient))
                        .append(Xml.tag("StartDate", start)).append(Xml.tag("EndDate", end));
                Map<Element, Map<String, long[]>> byDevice = new LinkedHashMap<>();
                for (Map.Entry<Element, long[]> e : alarms(h, patient, start, end, types).entrySet()) {
                    Element log = e.getKey();
                    long[] alarm = e.getValue();
                    long[] totals = byDevice.computeIfAbsent((Element) log.getParentNode(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(log.getAttribute("description"), k -> new long[6]);
                    totals[(int) alarm[2] - LOW]++;
                    totals[(int) alarm[2] - LOW + 3] += alarm[1] - alarm[0];
                }
                for (Map.Entry<Element, Map<String, long[]>> d : byDevice.entrySet()) {
                    long[] sum = new long[6];
                    StringBuilder alarms = new StringBuilder();
                    for (Map.Entry<String, long[]> a : d.getValue().entrySet()) {
                        for (int i = 0; i < 6; i++)
                            sum[i] += a.getValue()[i];
                        alarms.append("<Alarm>").append(Xml.tag("Description", a.getKey())).append(counters("", a.getValue()))
                                .append("</Alarm>");
                    }
                    Element device = d.getKey();
                    body.append("<DeviceEvent>").append(Xml.tag("DeviceName", device, "name"))
                            .append(Xml.tag("DeviceSerial", device, "serial")).append(Xml.tag("DeviceType", device, "type"))
                            .append(Xml.tag("DeviceSubType", device, "subType")).append(counters("Total", sum))
                            .append(alarms).append("</DeviceEvent>");
                }
                body.append("</PatientDeviceEvent>");
            }
            s.send(rq.ok(body.toString()));
        });
    }

    /**
     * The alarms of a patient's devices that began in the window: each log entry with {begin, end
     * (clipped to the window), type}; with types given, only alarms of those types.
     */
    static Map<Element, long[]> alarms(Hospital h, String patient, long start, long end, List<Integer> types) {
        Map<Element, long[]> out = new LinkedHashMap<>();
        for (Element bed : h.all("bed")) {
            if (!bed.getAttribute("patient").equals(patient))
                continue;
            for (Element device : ScmService.devices(h, bed.getAttribute("id"))) {
                List<Element> entries = Hospital.children(device, "log", false);
                for (int i = 0; i < entries.size(); i++) {
                    Element log = entries.get(i);
                    int type = Integer.parseInt(log.getAttribute("type"));
                    if (type < LOW || type > HIGH || Boolean.parseBoolean(log.getAttribute("end"))
                            || !types.isEmpty() && !types.contains(type))
                        continue;
                    long begin = Long.parseLong(log.getAttribute("time")) / 1000;
                    long until = i + 1 < entries.size() ? Long.parseLong(entries.get(i + 1).getAttribute("time")) / 1000
                            : System.currentTimeMillis() / 1000;
                    if (begin < start || begin > end)
                        continue;
                    out.put(log, new long[] {begin, Math.min(until, end), type});
                }
            }
        }
        return out;
    }

    /** The low, medium and high counters and seconds of {low, med, high, low s, med s, high s}. */
    private static String counters(String prefix, long[] v) {
        return Xml.tag(prefix + "LowCounter", v[0]) + Xml.tag(prefix + "MedCounter", v[1])
                + Xml.tag(prefix + "HighCounter", v[2]) + Xml.tag(prefix + "LowSeconds", v[3])
                + Xml.tag(prefix + "MedSeconds", v[4]) + Xml.tag(prefix + "HighSeconds", v[5]);
    }

    /** The first patient reference that names no patient of the data file, or null. */
    private static String unknown(Hospital h, List<String> patients) {
        for (String patient : patients)
            if (h.find("patient", "id", patient) == null)
                return patient;
        return null;
    }

    private static long seconds(String text, long fallback) {
        return text.isEmpty() ? fallback : Long.parseLong(text);
    }
}
