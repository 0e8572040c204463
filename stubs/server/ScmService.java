/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The alarms of the beds' devices.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The Alarms module (SMARTCENTRALMOBILE to FenneLiaMobileManager): each bed's alarm state computed
 * from the devices of the data file's {@code <devices>} section, the live values of the beds an app
 * monitors, each device's event history, the confirmation of removed devices and the acknowledgement
 * of alarms. The console command {@code alarm} begins or ends a device's alarm, as a device would.
 */
public final class ScmService {

    private static final String MANAGER = "FenneLiaMobileManager";
    private static final String MODULE = "SMARTCENTRALMOBILE";
    /** The device states from the quietest to the worst, as the app's parser names them. */
    static final List<String> LEVELS = Arrays.asList("None", "Initializing", "StandBy", "Running",
            "InformationAlarm", "LowPriorityAlarm", "MediumPriorityAlarm", "HighPriorityAlarm");
    /** Device events a GetEvents_RS page holds. */
    static final int PAGE_SIZE = 20;

    private ScmService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("GetBedsStatus_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element bed : h.all("bed"))
                body.append(status(h, bed.getAttribute("id")));
            s.send(rq.ok(body.toString()));
        });
        server.on(MANAGER + "/MonitorStart_RQ", (s, rq) -> monitor(h, s, rq, List.of(rq.text("ID", ""))));
        server.on(MANAGER + "/MonitorStartAll_RQ", (s, rq) -> monitor(h, s, rq, rq.texts("ID")));
        server.on(MANAGER + "/MonitorStop_RQ", (s, rq) -> {
            monitored(s).clear();
            s.send(rq.ok(""));
        });
        server.on("GetEvents_RQ", (s, rq) -> {
            String bed = rq.text("BedID", "");
            String serial = rq.text("Serial", "");
            int page = Integer.parseInt(rq.text("Page", "0"));
            if (h.find("bed", "id", bed) == null) {
                s.send(rq.ko("Unknown bed " + bed));
                return;
            }
            List<Element> events = new ArrayList<>();
            for (Element device : devices(h, bed))
                if (serial.isEmpty() || serial.equals(device.getAttribute("serial")))
                    for (Element e : Hospital.children(device, "log", false))
                        events.add(e);
            events.sort((a, b) -> Long.compare(Long.parseLong(b.getAttribute("time")), Long.parseLong(a.getAttribute("time"))));
            StringBuilder body = new StringBuilder(Xml.tag("BedID", bed));
            for (Element e : events.subList(Math.min(events.size(), page * PAGE_SIZE), Math.min(events.size(), (page + 1) * PAGE_SIZE))) {
                Element device = (Element) e.getParentNode();
                body.append("<DeviceEvent>").append(Xml.tag("DeviceName", device, "name"))
                        .append(Xml.tag("Serial", device, "serial")).append(Xml.tag("Time", e, "time"))
                        .append(Xml.tag("Type", e, "type")).append(Xml.tag("Description", e, "description"))
                        .append(Xml.tag("EndEvent", e, "end")).append(Xml.tag("DeviceType", device, "type"))
                        .append(Xml.tag("DeviceSubType", device, "subType"))
                        .append(Xml.tag("WaveformId", e, "waveform")).append("</DeviceEvent>");
            }
            s.send(rq.ok(body.toString()));
        });
        HospitalServer.Handler confirm = (s, rq) -> {
            Set<String> beds = new HashSet<>();
            List<Element> found = new ArrayList<>();
            for (Element c : rq.elements("ConfirmDisconnection")) {
                String bed = Message.text(c, "BedID");
                Element device = device(h, bed, Message.text(c, "Serial"));
                if (device == null) {
                    s.send(rq.ko("No device " + Message.text(c, "Serial") + " on bed " + bed, Xml.tag("BedID", bed)));
                    return;
                }
                found.add(device);
                beds.add(bed);
            }
            for (Element device : found)
                device.getParentNode().removeChild(device);
            s.send(rq.ok(beds.size() == 1 ? Xml.tag("BedID", beds.iterator().next()) : ""));
            for (String bed : beds)
                changed(server, bed, null);
        };
        server.on("ConfirmDisconnection_RQ", confirm);
        server.on("ConfirmDisconnections_RQ", confirm);
        server.on("ConfirmAck_RQ", (s, rq) -> {
            Element device = h.find("device", "ack", rq.text("ID"));
            if (device == null) {
                s.send(rq.ko("No alarm " + rq.text("ID")));
                return;
            }
            device.setAttribute("ackedBy", s.userId() == null ? s.deviceId : s.userId());
            s.send(rq.ok(Xml.tag("ID", rq.text("ID"))));
        });
        server.command("alarm", args -> alarm(server, args));
    }

    /**
     * {@code alarm BED SERIAL LEVEL [TEXT...]}: the device begins an alarm of that level (a state name
     * such as HighPriorityAlarm) with that text; LEVEL {@code end} ends it, {@code disconnect} marks the
     * device disconnected, a medium priority alarm until a user confirms the disconnection.
     */
    static void alarm(HospitalServer server, String[] args) {
        if (args.length < 4)
            throw new IllegalArgumentException("usage: alarm BED SERIAL LEVEL|end|disconnect [TEXT...]");
        Hospital h = server.hospital();
        Element device = device(h, args[1], args[2]);
        if (device == null)
            throw new IllegalArgumentException("no device " + args[2] + " on bed " + args[1]);
        String text = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        String level = args[3];
        String ended = device.getAttribute("alarm");
        if (level.equals("end")) {
            device.setAttribute("status", "Running");
            device.setAttribute("alarm", "");
            device.setAttribute("disconnected", "false");
            device.removeAttribute("ack");
            device.removeAttribute("ackedBy");
            log(h, device, 0, ended, true);
            changed(server, args[1], null);
            return;
        }
        if (level.equals("disconnect")) {
            level = "MediumPriorityAlarm";
            device.setAttribute("disconnected", "true");
            text = text.isEmpty() ? "Disconnected" : text;
        } else if (!LEVELS.contains(level))
            throw new IllegalArgumentException("unknown level " + level + " (known: " + LEVELS + ")");
        String ack = String.valueOf(h.nextId("device", "ack"));
        device.setAttribute("status", level);
        device.setAttribute("alarm", text);
        device.setAttribute("ack", ack);
        log(h, device, LEVELS.indexOf(level), text, false);
        changed(server, args[1], ack);
    }

    /** Appends one event to the device's history. */
    private static void log(Hospital h, Element device, int type, String description, boolean end) {
        h.add(device, "log", "time", String.valueOf(System.currentTimeMillis()), "type", String.valueOf(type),
                "description", description, "end", String.valueOf(end));
    }

    /** Pushes the bed's new state to every app, and its devices to the apps that monitor it. */
    static void changed(HospitalServer server, String bed, String ack) {
        Hospital h = server.hospital();
        String status = status(h, bed);
        if (ack != null)
            status = status.replace("</BedID>", "</BedID>" + Xml.tag("AckID", ack));
        server.push(MANAGER, MODULE, "UpdateStatus_RQ", status.replace("<UpdateStatus>", "").replace("</UpdateStatus>", ""));
        for (Session s : server.sessions())
            if (monitored(s).contains(bed))
                for (Element device : devices(h, bed))
                    s.send(Message.build(MANAGER, MODULE, "Acquisition_RQ", null, null, acquisition(device)));
    }

    /** The UpdateStatus element of a bed: its worst device state, their alarm texts and count. */
    static String status(Hospital h, String bed) {
        int worst = 0;
        int count = 0;
        boolean disconnected = false;
        StringBuilder texts = new StringBuilder();
        for (Element device : devices(h, bed)) {
            int level = LEVELS.indexOf(device.getAttribute("status"));
            worst = Math.max(worst, level);
            disconnected |= Boolean.parseBoolean(device.getAttribute("disconnected"));
            if (!device.getAttribute("alarm").isEmpty()) {
                count++;
                texts.append(device.getAttribute("alarm")).append(';');
            }
        }
        return "<UpdateStatus>" + Xml.tag("BedID", bed) + Xml.tag("Status", LEVELS.get(worst))
                + Xml.tag("AlarmText", texts) + Xml.tag("AlarmCount", count)
                + Xml.tag("CDASDisconnectedAlarm", disconnected) + "</UpdateStatus>";
    }

    /** The body of an Acquisition_RQ push: the bed, one device and its parameters. */
    static String acquisition(Element d) {
        StringBuilder body = new StringBuilder(Xml.tag("BedID", d, "bed")).append("<Device>")
                .append(Xml.tag("Name", d, "name")).append(Xml.tag("DriverID", d, "driver"))
                .append(Xml.tag("HasDriverFault", "false")).append(Xml.tag("Serial", d, "serial"))
                .append(Xml.tag("Number", d, "number")).append(Xml.tag("Type", d, "type"))
                .append(Xml.tag("SubType", d, "subType")).append(Xml.tag("Status", d, "status"))
                .append(Xml.tag("Alarm", d, "alarm")).append(Xml.tag("PhysicalDeviceNumber", d, "physical"))
                .append(Xml.tag("CDASDisconnectedAlarm", String.valueOf(Boolean.parseBoolean(d.getAttribute("disconnected")))))
                .append(Xml.tag("GlobalAudioOff", String.valueOf(Boolean.parseBoolean(d.getAttribute("audioOff")))))
                .append("</Device>");
        for (Element p : Hospital.children(d, "param", false))
            body.append("<Param>").append(Xml.tag("Code", p, "code")).append(Xml.tag("Name", p, "name"))
                    .append(Xml.tag("Value", p, "value")).append(Xml.tag("Unit", p, "unit"))
                    .append(Xml.tag("Time", String.valueOf(System.currentTimeMillis()))).append("</Param>");
        return body.toString();
    }

    /** Answers a monitor start and sends the current values of the beds' devices. */
    private static void monitor(Hospital h, Session s, Message rq, List<String> beds) {
        for (String bed : beds)
            if (h.find("bed", "id", bed) == null) {
                s.send(rq.ko("Unknown bed " + bed));
                return;
            }
        monitored(s).addAll(beds);
        s.send(rq.ok(""));
        for (String bed : beds)
            for (Element device : devices(h, bed))
                s.send(Message.build(MANAGER, MODULE, "Acquisition_RQ", null, null, acquisition(device)));
    }

    /** The devices on a bed. */
    static List<Element> devices(Hospital h, String bed) {
        List<Element> out = new ArrayList<>();
        for (Element d : Hospital.children(h.section("devices"), "device", false))
            if (d.getAttribute("bed").equals(bed))
                out.add(d);
        return out;
    }

    /** The device of that serial on that bed, or null. */
    static Element device(Hospital h, String bed, String serial) {
        for (Element d : devices(h, bed))
            if (d.getAttribute("serial").equals(serial))
                return d;
        return null;
    }

    /** The beds this app monitors. */
    @SuppressWarnings("unchecked")
    static Set<String> monitored(Session s) {
        return (Set<String>) s.values.computeIfAbsent("monitored", k -> new HashSet<String>());
    }
}
