/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The patients' voice notes.
 */
package server;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * The voice notes (VOICE to VoiceManager), kept as {@code <note id patient author private subject
 * validity urgent duration created file listenedBy/>} in the data file's {@code <voice>} section, with
 * the subjects a note may take as {@code <subject>} there. A user sees the notes of others that are not
 * private; a note is unheard for a user until a playback state marks it listened (listenedBy holds the
 * user ids, separated by commas). Added and deleted notes are pushed to every connected app.
 */
public final class VoiceService {

    private VoiceService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("GetSubjects_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<Subjects>");
            for (Element subject : Hospital.children(h.section("voice"), "subject", false))
                body.append(Xml.tag("Subject", subject.getTextContent().trim()));
            s.send(rq.ok(body.append("</Subjects>").toString()));
        });
        server.on("GetUnlistenedMessages_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<UnlistenedMessages>");
            for (Element n : notes(h))
                if (visible(s, n) && !n.getAttribute("author").equals(s.userId()) && !listened(s, n))
                    body.append("<UnlistenedMessage>").append(Xml.tag("vm_ID", n, "id"))
                            .append(Xml.tag("PatientID", n, "patient")).append("</UnlistenedMessage>");
            s.send(rq.ok(body.append("</UnlistenedMessages>").toString()));
        });
        server.on("GetMessages_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            if (h.find("patient", "id", patient) == null) {
                s.send(rq.ko("Unknown patient " + patient));
                return;
            }
            StringBuilder body = new StringBuilder("<VoiceMessages>");
            for (Element n : notes(h))
                if (n.getAttribute("patient").equals(patient) && visible(s, n))
                    body.append(message(h, n, listened(s, n)));
            s.send(rq.ok(body.append("</VoiceMessages>").toString()));
        });
        server.on("AddMessage_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            String subject = rq.text("Subject", "");
            if (s.user == null || h.find("patient", "id", patient) == null || subject.isEmpty()) {
                s.send(rq.ko(s.user == null ? "Not logged in" : subject.isEmpty() ? "No subject" : "Unknown patient " + patient));
                return;
            }
            Element n = h.add(h.section("voice"), "note", "id", String.valueOf(notes(h).stream().mapToInt(e -> Integer.parseInt(e.getAttribute("id"))).max().orElse(0) + 1),
                    "patient", patient, "author", s.userId(), "private", rq.text("IsPrivate", "false"),
                    "subject", subject, "validity", rq.text("Validity", "0"), "urgent", rq.text("IsUrgent", "false"),
                    "duration", rq.text("Duration", "0"), "created", String.valueOf(System.currentTimeMillis() / 1000),
                    "file", rq.text("FileName", ""), "listenedBy", "");
            s.send(rq.ok(Xml.tag("vm_ID", n, "id")));
            server.push(other -> true, "VoiceManager", "VOICE", "VoiceMessageAdded_RQ", message(h, n, false));
        });
        server.on("DeleteMessage_RQ", (s, rq) -> {
            Element n = note(h, rq.text("ID", ""));
            if (n == null) {
                s.send(rq.ko("Unknown note " + rq.text("ID")));
                return;
            }
            n.getParentNode().removeChild(n);
            s.send(rq.ok(""));
            server.push(other -> true, "VoiceManager", "VOICE", "VoiceMessageDeleted_RQ",
                    Xml.tag("vm_ID", n, "id") + Xml.tag("PatientID", n, "patient"));
        });
        server.on("SetPlaybackState_RQ", (s, rq) -> {
            Element n = note(h, rq.text("vm_ID", ""));
            if (n == null || s.user == null) {
                s.send(rq.ko(n == null ? "Unknown note " + rq.text("vm_ID") : "Not logged in"));
                return;
            }
            if (Boolean.parseBoolean(rq.text("Listened", "false")) && !listened(s, n))
                n.setAttribute("listenedBy", (n.getAttribute("listenedBy") + "," + s.userId()).replaceFirst("^,", ""));
            n.setAttribute("cursor", rq.text("LastCursorPosition", "0"));
            n.setAttribute("maxCursor", rq.text("MaxCursorPosition", "0"));
            s.send(rq.ok(""));
        });
    }

    /** Whether the session's user may see the note: not private, or the user's own. */
    private static boolean visible(Session s, Element n) {
        return !Boolean.parseBoolean(n.getAttribute("private")) || n.getAttribute("author").equals(s.userId());
    }

    /** Whether the session's user has listened to the note. */
    private static boolean listened(Session s, Element n) {
        return Arrays.asList(n.getAttribute("listenedBy").split(",")).contains(s.userId());
    }

    /** The VoiceMessage element the app's parser reads. */
    static String message(Hospital h, Element n, boolean listened) {
        Element author = h.find("user", "id", n.getAttribute("author"));
        return "<VoiceMessage>" + Xml.tag("vm_ID", n, "id") + Xml.tag("PatientID", n, "patient")
                + Xml.tag("IsPrivate", n, "private") + Xml.tag("Subject", n, "subject")
                + Xml.tag("Duration", n, "duration") + Xml.tag("MaxCursorPosition", n.hasAttribute("maxCursor") ? n.getAttribute("maxCursor") : "0")
                + Xml.tag("LastCursorPosition", n.hasAttribute("cursor") ? n.getAttribute("cursor") : "0")
                + Xml.tag("Listened", listened) + Xml.tag("AuthorID", n, "author")
                + Xml.tag("AuthorName", author == null ? "" : author.getAttribute("displayName"))
                + Xml.tag("DateTimeCreatedUTC", n, "created") + Xml.tag("FileName", n, "file") + "</VoiceMessage>";
    }

    /** The voice notes (the diary's notes are others). */
    static java.util.List<Element> notes(Hospital h) {
        return Hospital.children(h.section("voice"), "note", false);
    }

    /** The voice note of that id, or null. */
    static Element note(Hospital h, String id) {
        for (Element n : notes(h))
            if (n.getAttribute("id").equals(id))
                return n;
        return null;
    }
}
