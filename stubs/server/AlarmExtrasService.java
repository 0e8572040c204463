/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The extras of the Alarms module.
 */
package server;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * The extras around the Alarms module, kept in the data file's {@code <alarmExtras>} section: the
 * server's messages to the users (the console command {@code message} sends one as
 * {@code Communication_RQ}; each app's {@code Communication_RS} marks it acknowledged by its user),
 * and the staff present at the ward's positions (each position code covers some beds; a user's
 * reported code moves the user there and pushes the changed positions as {@code UpdatePresences_RQ}).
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
