/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The patients' indications.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The Indications module (INDICATIONSMOBILE to IndicationsMobileManager): each patient's indications
 * from the data file's {@code <indications>} section, and their changes pushed to every app. The
 * console command {@code indication} raises or ends one, as the rules engine would.
 */
public final class IndicationsService {

    private static final String MANAGER = "IndicationsMobileManager";
    private static final String MODULE = "INDICATIONSMOBILE";

    private IndicationsService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("GetIndications_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (String patient : rq.texts("paRef")) {
                body.append("<PatientIndications>").append(Xml.tag("PatientRef", patient));
                for (Element i : of(h, patient))
                    body.append(indication(i));
                body.append("</PatientIndications>");
            }
            s.send(rq.ok(body.toString()));
        });
        server.command("indication", args -> indication(server, args));
    }

    /**
     * {@code indication PATIENT ID LEVEL CALLBACK TITLE...}: raises that indication on the patient
     * (level 1 to 3, CALLBACK the module that handles it); {@code indication PATIENT ID end} ends it.
     */
    static void indication(HospitalServer server, String[] args) {
        if (args.length < 4)
            throw new IllegalArgumentException("usage: indication PATIENT ID LEVEL CALLBACK TITLE...|end");
        Hospital h = server.hospital();
        if (h.find("patient", "id", args[1]) == null)
            throw new IllegalArgumentException("no patient " + args[1]);
        Element found = null;
        for (Element i : of(h, args[1]))
            if (i.getAttribute("id").equals(args[2]))
                found = i;
        if (args[3].equals("end")) {
            if (found == null)
                throw new IllegalArgumentException("no indication " + args[2] + " on " + args[1]);
            found.getParentNode().removeChild(found);
            server.push(MANAGER, MODULE, "UpdateIndications_RQ", update(0, found));
            return;
        }
        if (args.length < 5 || !args[3].matches("[123]"))
            throw new IllegalArgumentException("usage: indication PATIENT ID 1|2|3 CALLBACK TITLE...");
        if (found != null) {
            found.getParentNode().removeChild(found);
            server.push(MANAGER, MODULE, "UpdateIndications_RQ", update(0, found));
        }
        Element added = h.add(h.section("indications"), "indication", "patient", args[1], "id", args[2],
                "level", args[3], "callback", args[4], "title", String.join(" ", Arrays.copyOfRange(args, 5, args.length)),
                "created", String.valueOf(System.currentTimeMillis() / 1000));
        server.push(MANAGER, MODULE, "UpdateIndications_RQ", update(1, added));
    }

    /** An IndicationUpdate: action 1 adds the indication, 0 removes it. */
    private static String update(int action, Element i) {
        return "<IndicationUpdate>" + Xml.tag("Action", action) + indication(i) + "</IndicationUpdate>";
    }

    private static String indication(Element i) {
        return "<Indication>" + Xml.tag("PatientRef", i, "patient") + Xml.tag("ID", i, "id")
                + Xml.tag("Level", i, "level") + Xml.tag("Title", i, "title")
                + Xml.tag("Description", i, "description") + Xml.tag("Abstract", i, "abstract")
                + Xml.tag("CallbackMobile", i, "callback") + Xml.tag("DateCreated", i, "created")
                + Xml.tag("Tampered", i, "tampered") + "</Indication>";
    }

    /** The indications of a patient. */
    static List<Element> of(Hospital h, String patient) {
        List<Element> out = new ArrayList<>();
        for (Element i : h.all("indication"))
            if (i.getAttribute("patient").equals(patient))
                out.add(i);
        return out;
    }
}
