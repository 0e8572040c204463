/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The extras of the Alarms module.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * The extras around the Alarms module, kept in the data file's {@code <alarmExtras>} section: the
 * server's messages to the users (the console command {@code message} sends one as
 * {@code Communication_RQ}; each app's {@code Communication_RS} marks it acknowledged by its user) and
 * its technical alarms ({@code techalarm add} raises one, {@code techalarm remove} ends it; the apps'
 * answers mark them acknowledged),
 * and the staff present at the ward's positions (each position code covers some beds; a user's
 * reported code moves the user there and pushes the changed positions as {@code UpdatePresences_RQ}),
 * and the live waveforms of the beds (each {@code <waveform>} a sine of its amplitude and rate, sampled
 * at its frequency and pushed as {@code WaveformData_RQ} every second to the app that started it),
 * the snapshots of device events (a {@code <snapshot>} named by an event's {@code waveform} holds the
 * parameters recorded around the event, each computed as a sine like the live waveforms), and the
 * bed cameras: each {@code <camera>} becomes an entry of the WebCam module's {@code CameraConfig}
 * option, whose stream address is this server's {@code /camera/BED}, a stand-in for the camera that
 * sends a plain picture (its colour changing with the time) twice a second as an MJPEG stream.
 */
public final class AlarmExtrasService {

    private AlarmExtrasService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        Element extras = h.section("alarmExtras");
        server.command("message", args -> {
            if (args.length < 3)
                throw new IllegalArgumentException("usage: message PRIORITY TITLE [TEXT...]");
            Element m = h.add(extras, "communication", "id", "MSG-" + h.nextId("communication", "seq"),
                    "seq", String.valueOf(h.nextId("communication", "seq")), "priority", args[1], "title", args[2],
                    "text", String.join(" ", Arrays.copyOfRange(args, 3, args.length)), "ackedBy", "");
            server.push("CommunicationManager", "Communication", "Communication_RQ", Xml.tag("ID", m, "id")
                    + Xml.tag("Priority", m, "priority") + Xml.tag("Title", m, "title") + Xml.tag("Message", m.getAttribute("text"))
                    + Xml.tag("Action", ""));
        });
        server.on("Communication_RS", (s, rq) -> {
            for (Element m : Hospital.children(extras, "communication", false))
                if (m.getAttribute("id").equals(rq.text("ID", "")))
                    m.setAttribute("ackedBy", (m.getAttribute("ackedBy") + " " + s.userId()).trim());
        });
        server.command("techalarm", args -> {
            Element alarm = h.find("technicalAlarm", "id", args.length > 2 ? args[2] : null);
            if (args[1].equals("add") && alarm == null && args.length > 3)
                alarm = h.add(extras, "technicalAlarm", "id", args[2], "title", args[3],
                        "text", String.join(" ", Arrays.copyOfRange(args, 4, args.length)), "ackedBy", "", "endAckedBy", "");
            else if (!args[1].equals("remove") || alarm == null || alarm.hasAttribute("ended"))
                throw new IllegalArgumentException("usage: techalarm add ID TITLE [TEXT...] | techalarm remove ID (of a raised alarm)");
            else
                alarm.setAttribute("ended", "true");
            server.push("FenneLiaMobileManager", "Communication", args[1].equals("add") ? "AddTechnicalAlarms_RQ" : "RemoveTechnicalAlarms_RQ",
                    "<Alarms><Alarm>" + Xml.tag("ID", alarm, "id") + Xml.tag("Title", alarm, "title") + Xml.tag("Message", alarm, "text")
                            + Xml.tag("NotificationBig", alarm, "text") + "</Alarm></Alarms>");
        });
        for (String answer : new String[] {"AddTechnicalAlarms_RS", "RemoveTechnicalAlarms_RS"})
            server.on(answer, (s, rq) -> {
                for (String id : rq.texts("ID")) {
                    Element alarm = h.find("technicalAlarm", "id", id);
                    String who = answer.startsWith("Add") ? "ackedBy" : "endAckedBy";
                    if (alarm != null)
                        alarm.setAttribute(who, (alarm.getAttribute(who) + " " + s.userId()).trim());
                }
            });
        server.on("GetWaveformsStatus_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<WaveformConfigList>");
            for (Element bed : h.all("bed"))
                if (!waveforms(extras, bed.getAttribute("id")).isEmpty())
                    body.append("<WaveformConfig>").append(Xml.tag("BedId", bed.getAttribute("id")))
                            .append(Xml.tag("Count", waveforms(extras, bed.getAttribute("id")).size())).append("</WaveformConfig>");
            s.send(rq.ok(body.append("</WaveformConfigList>").toString()));
        });
        server.on("WaveformStart_RQ", (s, rq) -> {
            String bed = rq.text("ID", "");
            if (waveforms(extras, bed).isEmpty()) {
                s.send(rq.ko("No waveforms on bed " + bed));
                return;
            }
            s.values.put("waveformBed", bed);
            s.send(rq.ok(Xml.tag("ID", bed)));
            sendWaveforms(extras, s);
        });
        server.on("WaveformStop_RQ", (s, rq) -> {
            s.values.remove("waveformBed");
            s.send(rq.ok(Xml.tag("ID", rq.text("ID", ""))));
        });
        server.every(1000, () -> {
            for (Session s : server.sessions())
                sendWaveforms(extras, s);
        });
        server.on("GetDeviceSnapshotsDetails_RQ", (s, rq) -> {
            Element snapshot = snapshot(extras, rq.text("WaveformId", ""));
            if (snapshot == null) {
                s.send(rq.ko("No snapshot " + rq.text("WaveformId", "")));
                return;
            }
            StringBuilder body = new StringBuilder();
            for (Element p : Hospital.children(snapshot, "snapshotParam", false))
                body.append("<SnapshotDetails>").append(snapshotFields(h, snapshot, p)).append("</SnapshotDetails>");
            s.send(rq.ok(body.toString()));
        });
        server.on("GetSnapshotParamWaveform_RQ", (s, rq) -> {
            Element snapshot = snapshot(extras, rq.text("WaveformId", ""));
            Element param = null;
            for (Element p : snapshot == null ? List.<Element>of() : Hospital.children(snapshot, "snapshotParam", false))
                if (p.getAttribute("param").equals(rq.text("ParamId", "")))
                    param = p;
            if (param == null) {
                s.send(rq.ko("No waveform " + rq.text("ParamId", "") + " in snapshot " + rq.text("WaveformId", "")));
                return;
            }
            int count = Integer.parseInt(param.getAttribute("samplesPerSec")) * Integer.parseInt(snapshot.getAttribute("seconds"));
            StringBuilder samples = new StringBuilder();
            for (int i = 0; i < count; i++)
                samples.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.3f", Double.parseDouble(param.getAttribute("amplitude"))
                        * Math.sin(2 * Math.PI * Double.parseDouble(param.getAttribute("rate")) * i / Integer.parseInt(param.getAttribute("samplesPerSec")))));
            s.send(rq.ok("<SnapshotWaveform>" + snapshotFields(h, snapshot, param) + Xml.tag("Samples", samples) + "</SnapshotWaveform>"));
        });
        StringBuilder cameras = new StringBuilder("<CameraConfigs>");
        for (Element c : Hospital.children(extras, "camera", false))
            cameras.append("<CameraConfig>").append(Xml.tag("BedId", c, "bed")).append(Xml.tag("BedName", c, "name"))
                    .append(Xml.tag("MobileURL", server.baseUrl() + "/camera/" + c.getAttribute("bed")))
                    .append(Xml.tag("CameraPriorityLevel", c, "priority")).append("</CameraConfig>");
        h.add(extras, "option", "id", "2902", "app", "WebCam", "name", "CameraConfig", "value", cameras + "</CameraConfigs>");
        server.http("/camera/", exchange -> {
            String bed = Http.path(exchange)[1];
            if (h.find("camera", "bed", bed) == null) {
                Http.send(exchange, 404, "text/plain", ("No camera on bed " + bed).getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            Thread stream = new Thread(() -> {
                try (OutputStream out = exchange.getResponseBody()) {
                    while (true) {
                        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                        java.awt.Graphics g = image.getGraphics();
                        g.setColor(Color.getHSBColor(System.currentTimeMillis() % 10000 / 10000f, 0.5f, 0.8f));
                        g.fillRect(0, 0, 64, 48);
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        ImageIO.write(image, "jpg", jpeg);
                        out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        jpeg.writeTo(out);
                        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        Thread.sleep(500);
                    }
                } catch (Exception closed) {
                    exchange.close();
                }
            }, "hospital-camera");
            stream.setDaemon(true);
            stream.start();
        });
        server.on("GetPresences_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element p : Hospital.children(extras, "position", false))
                body.append(presence(extras, p));
            s.send(rq.ok(body.toString()));
        });
        server.on("UpdatePresenceFromCode_RQ", (s, rq) -> {
            Element position = position(extras, rq.text("Code", ""));
            if (position == null) {
                s.send(rq.ko("Unknown position code " + rq.text("Code", "")));
                return;
            }
            String user = s.userId() == null ? s.deviceId : s.userId();
            Element mine = null;
            for (Element p : Hospital.children(extras, "presence", false))
                if (p.getAttribute("user").equals(user))
                    mine = p;
            Element left = mine == null ? null : position(extras, mine.getAttribute("code"));
            if (mine == null)
                mine = h.add(extras, "presence", "user", user);
            mine.setAttribute("code", position.getAttribute("code"));
            s.send(rq.ok(presence(extras, position)));
            server.push("PositionManager", "Position", "UpdatePresences_RQ",
                    (left == null || left == position ? "" : presence(extras, left)) + presence(extras, position));
        });
    }

    /** The waveforms of a bed in the section. */
    private static List<Element> waveforms(Element extras, String bed) {
        List<Element> out = new ArrayList<>();
        for (Element w : Hospital.children(extras, "waveform", false))
            if (w.getAttribute("bed").equals(bed))
                out.add(w);
        return out;
    }

    /** Pushes the last second of samples of the waveforms of the bed the app watches, if any. */
    private static void sendWaveforms(Element extras, Session s) {
        Object bed = s.values.get("waveformBed");
        if (bed == null)
            return;
        long now = System.currentTimeMillis();
        StringBuilder body = new StringBuilder("<WaveformList>");
        for (Element w : waveforms(extras, (String) bed)) {
            int frequency = Integer.parseInt(w.getAttribute("frequency"));
            double amplitude = Double.parseDouble(w.getAttribute("amplitude"));
            double rate = Double.parseDouble(w.getAttribute("rate"));
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < frequency; i++) {
                double t = (now - 1000) / 1000.0 + i / (double) frequency;
                data.append(i == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT, "%.3f", amplitude * Math.sin(2 * Math.PI * rate * t)));
            }
            body.append("<Waveform>").append(Xml.tag("BedID", w, "bed")).append(Xml.tag("Name", w, "name"))
                    .append(Xml.tag("Unit", w, "unit")).append(Xml.tag("UnitID", w, "unitId"))
                    .append(Xml.tag("DeviceID", w, "device")).append(Xml.tag("Frequency", w, "frequency"))
                    .append(Xml.tag("Multiplier", w, "multiplier")).append(Xml.tag("AcquisitionTime", now))
                    .append(Xml.tag("ParamID", w, "param")).append(Xml.tag("Data", data)).append("</Waveform>");
        }
        s.send(Message.build("WaveformManager", "Waveform", "WaveformData_RQ", null, null, body.append("</WaveformList>").toString()));
    }

    /** The snapshot of that id in the section, or null. */
    private static Element snapshot(Element extras, String id) {
        for (Element e : Hospital.children(extras, "snapshot", false))
            if (e.getAttribute("id").equals(id))
                return e;
        return null;
    }

    /**
     * The fields of one recorded parameter of a snapshot: the seconds around the time of the event that
     * names the snapshot, as the app's dates read them.
     */
    private static String snapshotFields(Hospital h, Element snapshot, Element param) {
        long time = Long.parseLong(h.find("log", "waveform", snapshot.getAttribute("id")).getAttribute("time"));
        long start = time - Integer.parseInt(snapshot.getAttribute("seconds")) * 500L;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        return Xml.tag("WaveformId", snapshot, "id") + Xml.tag("Param", param, "param")
                + Xml.tag("EventTime", format.format(new Date(time))) + Xml.tag("StartTime", format.format(new Date(start)))
                + Xml.tag("EndTime", format.format(new Date(start + Integer.parseInt(snapshot.getAttribute("seconds")) * 1000L)))
                + Xml.tag("Description", param, "description") + Xml.tag("SamplesPerSec", param, "samplesPerSec")
                + Xml.tag("Scale", param, "scale") + Xml.tag("ParamUoM", param, "unit") + Xml.tag("UoMID", param, "unitId");
    }

    /** The position of that code in the section, or null. */
    private static Element position(Element extras, String code) {
        for (Element p : Hospital.children(extras, "position", false))
            if (p.getAttribute("code").equals(code))
                return p;
        return null;
    }

    /** A Presence element: how many users are at the position, and the position with its beds. */
    private static String presence(Element extras, Element position) {
        int count = 0;
        for (Element p : Hospital.children(extras, "presence", false))
            count += p.getAttribute("code").equals(position.getAttribute("code")) ? 1 : 0;
        return "<Presence>" + Xml.tag("Count", count) + "<Position>" + Xml.tag("PositionCode", position, "code")
                + Xml.tag("Lost", "false") + Xml.tag("UUID", position, "uuid") + Xml.tag("Beds", position, "beds")
                + "</Position></Presence>";
    }
}
