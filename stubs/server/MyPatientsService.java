/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. My Patients and the patient search.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The patient search, each app's own beds (add or remove one bed, several, or all) and the switch of
 * My Patients; a change of an app's beds is pushed to it as MyBedsUpdate_RQ.
 */
public final class MyPatientsService {

    private MyPatientsService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("Search_RQ", (s, rq) -> {
            String code = lower(rq.text("Code"));
            String family = lower(rq.text("FamilyName"));
            String given = lower(rq.text("GivenName"));
            int skip = Integer.parseInt(rq.text("Skip", "0"));
            int take = Integer.parseInt(rq.text("Take", "20"));
            List<Element> found = new ArrayList<>();
            for (Element p : h.all("patient")) {
                boolean match = !code.isEmpty()
                        ? code.equals(lower(p.getAttribute("code"))) || code.equals(lower(p.getAttribute("admission")))
                        : (family.isEmpty() || lower(p.getAttribute("family")).startsWith(family))
                        && (given.isEmpty() || lower(p.getAttribute("given")).startsWith(given));
                if (match)
                    found.add(p);
            }
            StringBuilder body = new StringBuilder("<PatientSearchResults>");
            for (Element p : found.subList(Math.min(skip, found.size()), Math.min(skip + take, found.size()))) {
                Element bed = h.find("bed", "patient", p.getAttribute("id"));
                body.append("<PatientSearchResult>").append(bed == null ? "" : CoreService.bed(h, s, bed))
                        .append(Xml.tag("ID", p, "id")).append(Xml.tag("PatientCode", p, "code"))
                        .append(Xml.tag("FamilyName", p, "family")).append(Xml.tag("GivenName", p, "given"))
                        .append(Xml.tag("Sex", p, "sex")).append(Xml.tag("Age", p, "age"))
                        .append(Xml.tag("Birthdate", p, "birthdate")).append(Xml.tag("AdmissionCode", p, "admission"))
                        .append("</PatientSearchResult>");
            }
            s.send(rq.ok(body.append("</PatientSearchResults>").toString()));
        });
        server.on("AddMyBed_RQ", (s, rq) -> change(s, rq, ids(rq), true));
        server.on("RemoveMyBed_RQ", (s, rq) -> change(s, rq, ids(rq), false));
        server.on("AddAllBeds_RQ", (s, rq) -> change(s, rq, allIds(h), true));
        server.on("RemoveAllBeds_RQ", (s, rq) -> change(s, rq, allIds(h), false));
        server.on("SetMyBedsStatus_RQ", (s, rq) -> {
            s.values.put("myBedsEnabled", Boolean.parseBoolean(rq.text("IsMyBedsEnabled", "false")));
            s.send(rq.ok(Xml.tag("IsMyBedsEnabled", String.valueOf(CoreService.myBedsEnabled(s)))));
        });
        server.on("GetMyBedsStatus_RQ", (s, rq) ->
                s.send(rq.ok(Xml.tag("IsMyBedsEnabled", String.valueOf(CoreService.myBedsEnabled(s))))));
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    /** The bed ids of an AddMyBed_RQ or RemoveMyBed_RQ: one ID, several joined by ';'. */
    private static List<String> ids(Message rq) {
        List<String> out = new ArrayList<>();
        for (String text : rq.texts("ID"))
            for (String id : text.split(";"))
                if (!id.trim().isEmpty())
                    out.add(id.trim());
        return out;
    }

    private static List<String> allIds(Hospital h) {
        List<String> out = new ArrayList<>();
        for (Element bed : h.all("bed"))
            out.add(bed.getAttribute("id"));
        return out;
    }

    /**
     * Adds the beds to the app's own or removes them; an unknown bed refuses the whole request. The
     * beds that changed are pushed back to that app with their new IsMine.
     */
    private static void change(Session s, Message rq, List<String> ids, boolean mine) {
        Hospital h = s.server.hospital();
        if (ids.isEmpty()) {
            s.send(rq.ko("No bed given"));
            return;
        }
        for (String id : ids)
            if (h.find("bed", "id", id) == null) {
                s.send(rq.ko("Unknown bed " + id));
                return;
            }
        Set<String> myBeds = CoreService.myBeds(s);
        StringBuilder changed = new StringBuilder("<Beds>");
        boolean any = false;
        for (String id : ids)
            if (mine ? myBeds.add(id) : myBeds.remove(id)) {
                changed.append(CoreService.bed(h, s, h.find("bed", "id", id)));
                any = true;
            }
        s.send(rq.ok(""));
        if (any)
            s.server.push(Arrays.asList(s)::contains, "DomainManager", "Domain", "MyBedsUpdate_RQ",
                    changed.append("</Beds>").toString());
    }
}
