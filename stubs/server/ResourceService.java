/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The files the app uploads and downloads.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * The file transfers (Resource to FileManager): an upload comes in Base64 chunks ({@code Upload_RQ} with
 * FileID, Sequence, Total, Frame, Extension) and is answered once its last chunk is in; it is kept as
 * {@code <file name="FileID.Extension">Base64</file>} in the data file's {@code <resources>} section. A
 * download ({@code Download_RQ} with ID and App) is answered in chunks of 8 KiB; for the App VOICE the
 * ID is a voice note's, for PATIENTPICTURE a patient's, whose file (note file, picture) it sends; for
 * DEVICEPICTURE it sends the one device picture, device.png.
 */
public final class ResourceService {

    private static final int CHUNK = 8192;

    private ResourceService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("Upload_RQ", (s, rq) -> {
            String id = rq.text("FileID", "");
            ByteArrayOutputStream data = (ByteArrayOutputStream) s.values.computeIfAbsent("upload:" + id,
                    k -> new ByteArrayOutputStream());
            data.write(Base64.getDecoder().decode(rq.text("Frame", "")));
            if (Integer.parseInt(rq.text("Sequence", "0")) + 1 < Integer.parseInt(rq.text("Total", "1")))
                return;
            s.values.remove("upload:" + id);
            String name = id + "." + rq.text("Extension", "");
            Element file = h.find("file", "name", name);
            if (file == null)
                file = h.add(h.section("resources"), "file", "name", name);
            file.setTextContent(Base64.getEncoder().encodeToString(data.toByteArray()));
            s.send(rq.ok(Xml.tag("FileID", id) + Xml.tag("FileName", name)));
        });
        server.on("Download_RQ", (s, rq) -> download(h, s, rq));
    }

    /** Sends a stored file (for the App VOICE, a note's) in chunks, or KO for an unknown one. */
    static void download(Hospital h, Session s, Message rq) {
        String id = rq.text("ID", "");
        Element note = "VOICE".equals(rq.text("App")) ? VoiceService.note(h, id) : null;
        Element patient = "PATIENTPICTURE".equals(rq.text("App")) ? h.find("patient", "id", id) : null;
        Element file = h.find("file", "name", note != null ? note.getAttribute("file")
                : patient != null ? patient.getAttribute("picture") : "DEVICEPICTURE".equals(rq.text("App")) ? "device.png" : id);
        if (file == null) {
            s.send(rq.ko("Unknown file " + id, "<FileTransfer>" + Xml.tag("FileID", id) + "</FileTransfer>"));
            return;
        }
        byte[] data = Base64.getDecoder().decode(file.getTextContent().trim());
        String name = file.getAttribute("name");
        int total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < total; i++) {
            byte[] frame = Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK));
            s.send(rq.ok("<FileTransfer>" + Xml.tag("FileID", id) + Xml.tag("Sequence", i) + Xml.tag("Total", total)
                    + Xml.tag("Frame", Base64.getEncoder().encodeToString(frame))
                    + Xml.tag("Extension", name.substring(name.lastIndexOf('.') + 1)) + "</FileTransfer>"));
        }
    }
}
