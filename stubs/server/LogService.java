/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. Logs, log files and the app update.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The clinical log and crash log writes (kept in the data file's {@code <logs>} section), the log
 * files that the app uploads when asked by SendLogData_RQ (console: {@code sendlogs [date]}), and the
 * latest app version with its download in chunks.
 */
public final class LogService {

    /** The bytes of one Download_RS frame. */
    static final int CHUNK = 32 * 1024;

    private LogService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("WriteClinicalLog_RQ", (s, rq) -> {
            String text = new String(Base64.getDecoder().decode(rq.text("Text", "")), StandardCharsets.UTF_8);
            h.add(h.section("logs"), "clinicalLog", "device", s.deviceId, "user", String.valueOf(s.userId()),
                    "patient", rq.text("PatientID", "0")).setTextContent(text);
            s.send(rq.ok(""));
        });
        server.on("WriteCrashLog_RQ", (s, rq) -> {
            String text = new String(Base64.getDecoder().decode(rq.text("Body").trim()), StandardCharsets.UTF_8);
            h.add(h.section("logs"), "crashLog", "device", s.deviceId).setTextContent(text);
            s.send(rq.ok(""));
        });
        server.on("UploadLogFile_RQ", (s, rq) -> {
            String id = rq.text("FileID");
            Element file = h.find("logFile", "id", id);
            if (file == null)
                file = h.add(h.section("logs"), "logFile", "id", id, "device", s.deviceId,
                        "extension", rq.text("Extension", ""), "data", "");
            // The frames may come in any order (each is sent on its own thread): they are joined by Sequence.
            h.add(file, "frame", "seq", rq.text("Sequence")).setTextContent(rq.text("Frame", "").replaceAll("\\s", ""));
            List<Element> frames = Hospital.children(file, "frame", false);
            frames.sort(java.util.Comparator.comparingInt(f -> Integer.parseInt(f.getAttribute("seq"))));
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            for (Element f : frames)
                all.write(Base64.getDecoder().decode(f.getTextContent()));
            file.setAttribute("data", Base64.getEncoder().encodeToString(all.toByteArray()));
            file.setAttribute("received", frames.size() + "/" + rq.text("Total"));
            s.send(rq.ok(Xml.tag("FileID", id) + Xml.tag("FileName", id + "." + file.getAttribute("extension"))));
        });
        server.command("sendlogs", args -> server.push("LogManager", "Log", "SendLogData_RQ",
                Xml.tag("Date", args.length > 1 ? args[1] : "all")));
        server.on("GetLatestApkVersion_RQ", (s, rq) -> {
            Element apk = h.find("apk", "app", rq.text("App"));
            if (apk == null) {
                s.send(rq.ko("No version of " + rq.text("App") + " on the server"));
                return;
            }
            byte[] data = Base64.getDecoder().decode(apk.getAttribute("data"));
            s.send(rq.ok(Xml.tag("ID", apk, "version") + Xml.tag("App", apk, "app")
                    + Xml.tag("Size", String.valueOf(data.length)) + Xml.tag("md5", md5(data))));
        });
        server.on("Download_RQ", (s, rq) -> {
            String id = rq.text("ID");
            Element apk = h.find("apk", "version", id);
            if (apk == null || !apk.getAttribute("app").equals(rq.text("App"))) {
                ResourceService.download(h, s, rq);
                return;
            }
            byte[] data = Base64.getDecoder().decode(apk.getAttribute("data"));
            int total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
            for (int i = 0; i < total; i++) {
                byte[] frame = java.util.Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK));
                s.send(rq.ok("<FileTransfer>" + Xml.tag("FileID", id) + Xml.tag("Sequence", i)
                        + Xml.tag("Total", total) + Xml.tag("Frame", Base64.getEncoder().encodeToString(frame))
                        + Xml.tag("Extension", "apk") + "</FileTransfer>"));
            }
        });
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data))
            out.append(String.format("%02x", b));
        return out.toString();
    }
}
