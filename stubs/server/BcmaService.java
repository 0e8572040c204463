/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The BCMA module's requests.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Medication administration (BCMAManager): the patients' orders and allergies, the capabilities it
 * grants the app (with all the orders), the extra orders (of no patient yet) that the order search
 * finds, the order that a scanned barcode names, and the actions performed on orders, which change
 * their state; an action on an extra order gives the patient an order of its own.
 */
public final class BcmaService {

    /** Orders one GetFastOrders_RQ answers at most: its Offset counts pages of this size. */
    private static final int PAGE = 10;

    private BcmaService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        long now = System.currentTimeMillis() / 1000;
        for (Element order : all(h, "order"))
            for (String time : new String[] {"start", "ready"})
                if (!order.getAttribute(time + "In").isEmpty())
                    order.setAttribute(time, String.valueOf(now + Long.parseLong(order.getAttribute(time + "In"))));
        server.on("GetOrders_RQ", (s, rq) -> {
            List<Element> orders = new ArrayList<>();
            for (Element bed : h.all("bed"))
                if (!bed.getAttribute("patient").isEmpty())
                    orders.addAll(orders(h, bed.getAttribute("patient")));
            StringBuilder capabilities = new StringBuilder("<Capabilities>");
            for (Element capability : all(h, "capability")) {
                capabilities.append("<Capability>").append(Xml.tag("Name", capability, "name"));
                for (String option : capability.getAttribute("options").split(" "))
                    capabilities.append(Xml.tag("Option", option));
                capabilities.append("</Capability>");
            }
            s.send(rq.ok(orders(orders) + capabilities.append("</Capabilities>")));
        });
        server.on("GetPatientOrders_RQ", (s, rq) -> {
            String patient = rq.text("PatientID");
            s.send(h.find("patient", "id", patient) == null ? rq.ko("Unknown patient " + patient)
                    : rq.ok(Xml.tag("PatientID", patient) + orders(orders(h, patient))));
        });
        server.on("GetFastOrders_RQ", (s, rq) -> {
            String text = rq.text("Barcode", "").toLowerCase();
            int offset = Integer.parseInt(rq.text("Offset", "0"));
            List<Element> found = new ArrayList<>();
            for (Element order : orders(h, ""))
                if (order.getAttribute("label").toLowerCase().contains(text) || order.getAttribute("barcode").equalsIgnoreCase(text))
                    found.add(order);
            int from = Math.min(offset * PAGE, found.size());
            s.send(rq.ok(orders(found.subList(from, Math.min(from + PAGE, found.size())))));
        });
        server.on("GetAllergies_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<Allergies>");
            for (String patient : rq.texts("PatientId"))
                for (Element allergy : all(h, "allergy"))
                    if (allergy.getAttribute("patient").equals(patient))
                        body.append("<Allergy>").append(Xml.tag("PatientID", patient))
                                .append(Xml.tag("Name", allergy, "name")).append("</Allergy>");
            s.send(rq.ok(body.append("</Allergies>").toString()));
        });
        server.on("GetOrderByBarcode_RQ", (s, rq) -> {
            Element order = null;
            for (Element o : all(h, "order"))
                if (open(o) && o.getAttribute("barcode").equals(rq.text("Barcode")))
                    order = o;
            String patient = rq.text("PatientID", "");
            if (order == null)
                s.send(rq.ko("No order with the barcode " + rq.text("Barcode")));
            else if (!order.getAttribute("patient").isEmpty() && !order.getAttribute("patient").equals(patient))
                s.send(rq.ko("The order of this barcode is not for this patient"));
            else
                s.send(rq.ok(order(order, patient)));
        });
        server.on("PerformAction_RQ", (s, rq) -> {
            Element order = null;
            String patient = rq.text("PatientID", "");
            for (Element o : all(h, "order"))
                if (o.getAttribute("id").equals(rq.text("OrderID"))
                        && (o.getAttribute("patient").equals(patient) || o.getAttribute("patient").isEmpty()))
                    order = o;
            String type = rq.text("ActionType", "");
            if (order == null || !open(order) || h.find("patient", "id", patient) == null) {
                s.send(rq.ko(order != null && !open(order) ? "The order is already closed" : "Unknown order or patient"));
                return;
            }
            if (order.getAttribute("patient").isEmpty()) {
                order = (Element) order.getParentNode().appendChild(order.cloneNode(true));
                order.setAttribute("id", order.getAttribute("id") + "-" + patient);
                order.setAttribute("patient", patient);
            }
            Element action = h.add(order, "action", "type", type, "time", rq.text("ExecTime", ""),
                    "user", s.userId() == null ? "" : s.userId(), "witness", rq.text("Witness", ""));
            for (Element note : rq.elements("Note"))
                h.add(action, "note", "type", Message.text(note, "NoteType"), "text", Message.text(note, "Text"));
            if (type.equals("START") || type.equals("RESTART"))
                order.setAttribute("status", "RUNNING");
            else if (type.equals("EXECUTE") || type.equals("STOP") || type.equals("CANCEL"))
                order.setAttribute("done", type);
            s.send(rq.ok(""));
        });
    }

    /** Whether no action has closed the order yet. */
    private static boolean open(Element order) {
        return order.getAttribute("done").isEmpty();
    }

    private static List<Element> orders(Hospital h, String patient) {
        List<Element> out = new ArrayList<>();
        for (Element order : all(h, "order"))
            if (order.getAttribute("patient").equals(patient) && open(order))
                out.add(order);
        return out;
    }

    /** The elements of that name in the BCMA section of the data file. */
    private static List<Element> all(Hospital h, String tag) {
        return Hospital.children(h.section("bcma"), tag, false);
    }

    private static String orders(List<Element> orders) {
        StringBuilder body = new StringBuilder("<Orders>");
        for (Element order : orders)
            body.append(order(order, order.getAttribute("patient")));
        return body.append("</Orders>").toString();
    }

    /** The Order element for the patient, with the tags that PerformAction_RQ sends back and its properties. */
    private static String order(Element o, String patient) {
        StringBuilder properties = new StringBuilder("<Properties>");
        for (Element p : Hospital.children(o, "property", false))
            properties.append("<Property>").append(Xml.tag("Code", p, "code")).append(Xml.tag("Name", p, "name"))
                    .append(Xml.tag("Value", p, "value")).append(Xml.tag("Unit", p, "unit"))
                    .append(Xml.tag("Editable", p, "editable")).append("</Property>");
        return "<Order>" + Xml.tag("PatientID", patient) + Xml.tag("OrderID", o, "id")
                + Xml.tag("ScheduleID", o, "schedule") + Xml.tag("ScheduledTimeUTC", o, "start")
                + Xml.tag("PrescriptionID", o, "label") + Xml.tag("OrderStatus", o, "status")
                + Xml.tag("StartTimeUTC", o, "start") + Xml.tag("ReadyTimeUTC", o, "ready")
                + Xml.tag("Witnessed", o, "witnessed") + Xml.tag("Reference", o, "label") + Xml.tag("Barcode", o, "barcode")
                + properties.append("</Properties>") + "</Order>";
    }
}
