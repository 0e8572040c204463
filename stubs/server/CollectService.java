/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The Collect module's requests.
 */
package server;

import org.w3c.dom.Element;

/**
 * Collect (CollectManager): each bed's collection status (whether the values of its devices are
 * being recorded, how often and until when), started and stopped from the app and pushed to every
 * app as it changes, and the live values of a bed's devices while an app monitors it.
 */
public final class CollectService {

    private CollectService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        HospitalServer.Handler statuses = (s, rq) -> {
            StringBuilder body = new StringBuilder("<CollectStatuses>");
            for (Element bed : h.all("bed"))
                if (!bed.getAttribute("patient").isEmpty())
                    body.append(status(h, bed));
            s.send(rq.ok(body.append("</CollectStatuses>").toString()));
        };
        server.on("GetCollectStatus_RQ", statuses);
        server.on("RefreshCollectStatus_RQ", statuses);
        server.on("GetPatientCollectStatus_RQ", (s, rq) -> {
            Element bed = bed(h, rq.text("BedID"), rq.text("PatientID"));
            s.send(bed == null ? rq.ko("Unknown bed or patient") : rq.ok(status(h, bed)));
        });
        server.on("SetCollectStatus_RQ", (s, rq) -> {
            Element bed = bed(h, rq.text("BedRef"), rq.text("PatientRef"));
            long start = Long.parseLong(rq.text("StartDateTimeUTC", "0"));
            long end = Long.parseLong(rq.text("EndDateTimeUTC", "0"));
            int sampling = Integer.parseInt(rq.text("SamplingSeconds", "0"));
            if (bed == null || sampling <= 0 || end <= start) {
                s.send(rq.ko(bed == null ? "Unknown bed or patient" : "Invalid interval or duration"));
                return;
            }
            Element status = record(h, bed);
            status.setAttribute("mode", "1");
            status.setAttribute("recording", "true");
            status.setAttribute("sampling", String.valueOf(sampling));
            status.setAttribute("start", String.valueOf(start));
            status.setAttribute("end", String.valueOf(end));
            s.send(rq.ok(""));
            server.push("CollectManager", "COLLECT", "UpdateCollectStatus_RQ", status(h, bed));
        });
        server.on("StopCollectStatus_RQ", (s, rq) -> {
            Element bed = bed(h, rq.text("BedRef"), rq.text("PatientRef"));
            if (bed == null || !Boolean.parseBoolean(record(h, bed).getAttribute("recording"))) {
                s.send(rq.ko(bed == null ? "Unknown bed or patient" : "No collection is running"));
                return;
            }
            Element status = record(h, bed);
            status.setAttribute("recording", "false");
            status.setAttribute("end", String.valueOf(System.currentTimeMillis() / 1000));
            s.send(rq.ok(""));
            server.push("CollectManager", "COLLECT", "UpdateCollectStatus_RQ", status(h, bed));
        });
        server.on("CollectManager/MonitorStart_RQ", (s, rq) -> {
            Element bed = bed(h, rq.text("BedID"), rq.text("PatientID"));
            if (bed == null) {
                s.send(rq.ko("Unknown bed or patient"));
                return;
            }
            s.values.put("monitor", bed.getAttribute("id"));
            s.send(rq.ok(""));
            for (Element device : Hospital.children(h.section("collect"), "device", false))
                if (device.getAttribute("bed").equals(bed.getAttribute("id")))
                    s.send(Message.build("CollectManager", "COLLECT", "Acquisition_RQ", null, null,
                            acquisition(bed, device)));
        });
        server.on("CollectManager/MonitorStop_RQ", (s, rq) -> {
            s.values.remove("monitor");
            s.send(rq.ok(""));
        });
        server.command("acquire", args -> {
            Element device = Hospital.children(h.section("collect"), "device", false).stream()
                    .filter(d -> d.getAttribute("serial").equals(args[1])).findFirst().orElse(null);
            Element param = device == null ? null : Hospital.children(device, "param", false).stream()
                    .filter(p -> p.getAttribute("code").equals(args[2])).findFirst().orElse(null);
            if (param == null) {
                System.out.println("usage: acquire <device serial> <param code> <value>");
                return;
            }
            param.setAttribute("value", args[3]);
            Element bed = h.find("bed", "id", device.getAttribute("bed"));
            server.push(s -> bed.getAttribute("id").equals(s.values.get("monitor")), "CollectManager", "COLLECT",
                    "Acquisition_RQ", acquisition(bed, device));
        });
    }

    /** The bed of that id, or else the bed of that patient, or null. */
    private static Element bed(Hospital h, String bedId, String patientId) {
        Element bed = h.find("bed", "id", bedId);
        return bed != null ? bed : patientId == null || patientId.isEmpty() ? null : h.find("bed", "patient", patientId);
    }

    /** The bed's collection record in the data file, made (not recording) if it has none. */
    private static Element record(Hospital h, Element bed) {
        Element status = h.find("collectStatus", "bed", bed.getAttribute("id"));
        return status != null ? status
                : h.add(h.section("collect"), "collectStatus", "bed", bed.getAttribute("id"), "mode", "1",
                "recording", "false");
    }

    /**
     * The CollectStatus element the app reads: its references are numbers in the app, so an id that
     * is no number is left out (the app then finds the status by its bed).
     */
    private static String status(Hospital h, Element bed) {
        Element status = record(h, bed);
        return "<CollectStatus><CollectStatusID>" + number("PatientRef", bed.getAttribute("patient"))
                + number("BedRef", bed.getAttribute("id")) + number("LocationRef", bed.getAttribute("location"))
                + "</CollectStatusID>" + Xml.tag("Mode", status, "mode") + Xml.tag("DefaultMode", status, "mode")
                + Xml.tag("IsRecording", String.valueOf(Boolean.parseBoolean(status.getAttribute("recording"))))
                + Xml.tag("SamplingSeconds", status, "sampling") + Xml.tag("StartDateTimeUTC", status, "start")
                + Xml.tag("EndDateTimeUTC", status, "end") + "</CollectStatus>";
    }

    private static String number(String tag, String value) {
        return value.matches("\\d+") ? Xml.tag(tag, value) : "";
    }

    /** One device's Acquisition_RQ body: the device, then its values, then its bed and patient. */
    private static String acquisition(Element bed, Element device) {
        StringBuilder body = new StringBuilder("<Device>").append(Xml.tag("DriverID", device, "driver"))
                .append(Xml.tag("Name", device, "name")).append(Xml.tag("Serial", device, "serial"))
                .append(Xml.tag("Number", device, "number")).append(Xml.tag("Type", device, "type"))
                .append(Xml.tag("SubType", device, "subType")).append("</Device><Params>");
        for (Element p : Hospital.children(device, "param", false))
            body.append("<Param>").append(Xml.tag("Code", p, "code")).append(Xml.tag("Name", p, "name"))
                    .append(Xml.tag("Value", p, "value")).append(Xml.tag("Unit", p, "unit")).append("</Param>");
        return body.append("</Params>").append(Xml.tag("BedID", bed, "id")).append(Xml.tag("PatientID", bed, "patient"))
                .toString();
    }
}
