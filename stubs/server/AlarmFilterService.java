/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The beds' alarm filters.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The alarm filters (AlarmFilter to AlarmFilterManager): a bed's alarms silenced for some minutes from
 * the moment they are set, kept as {@code <filter bed start duration/>} in the data file's
 * {@code <alarmFilters>} section. A set is answered to the app that asked and pushed to the others.
 */
public final class AlarmFilterService {

    private AlarmFilterService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("GetAlarmFilters_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<AlarmFilterList>");
            for (Element f : h.all("filter"))
                body.append(filter(f));
            s.send(rq.ok(body.append("</AlarmFilterList>").toString()));
        });
        server.on("SetAlarmFilter_RQ", (s, rq) -> set(server, s, rq, List.of(rq.text("BedId", ""))));
        server.on("SetMultipleAlarmFilter_RQ", (s, rq) -> set(server, s, rq, rq.texts("BedId")));
    }

    /** Sets the same filter on each bed (a duration of 0 lifts it), answers and pushes the new filters. */
    private static void set(HospitalServer server, Session s, Message rq, List<String> beds) {
        Hospital h = server.hospital();
        int duration;
        try {
            duration = Integer.parseInt(rq.text("Duration", ""));
        } catch (NumberFormatException e) {
            s.send(rq.ko("Invalid duration " + rq.text("Duration")));
            return;
        }
        for (String bed : beds)
            if (h.find("bed", "id", bed) == null || duration < 0) {
                s.send(rq.ko(duration < 0 ? "Invalid duration " + duration : "Unknown bed " + bed));
                return;
            }
        List<Element> set = new ArrayList<>();
        for (String bed : beds) {
            Element f = h.find("filter", "bed", bed);
            if (f == null)
                f = h.add(h.section("alarmFilters"), "filter", "bed", bed);
            f.setAttribute("start", String.valueOf(System.currentTimeMillis() / 1000));
            f.setAttribute("duration", String.valueOf(duration));
            f.setAttribute("type", rq.text("ActivationType", "MANUAL"));
            set.add(f);
        }
        StringBuilder body = new StringBuilder();
        for (Element f : set)
            body.append(filter(f));
        s.send(rq.ok(beds.size() == 1 && rq.command.equals("SetAlarmFilter_RQ") ? body.toString()
                : "<AlarmFilterList>" + body + "</AlarmFilterList>"));
        for (Element f : set)
            server.push(other -> other != s, "AlarmFilterManager", "AlarmFilter", "UpdateAlarmFilter_RQ", filter(f));
    }

    /** The AlarmFilter element the app's parser reads. */
    static String filter(Element f) {
        return "<AlarmFilter>" + Xml.tag("BedId", f, "bed") + Xml.tag("ActivationDate", f, "start")
                + Xml.tag("Duration", f, "duration") + "</AlarmFilter>";
    }
}
