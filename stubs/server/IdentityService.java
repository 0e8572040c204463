/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The identity requests.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Identity: patients by code (resolve, get, search, create, picture), devices by barcode (resolve, read,
 * monitor, last values, snapshot), their association with patients (attach, detach, resource link,
 * the assigned and unassigned lists, device search) and therapy QR validation. Devices, resources
 * and therapies are the data file's {@code <identityDevices>} section; a device's {@code patient}
 * attribute is the patient it is attached to.
 */
public final class IdentityService {

    private IdentityService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        Element section = h.section("identityDevices");
        // The patient search script: an admission code (a patient's tag) gives its patient's code,
        // any other data is the code itself; GetPatientByCode_RQ then finds the patient.
        server.on("ResolvePatientCode_RQ", (s, rq) -> {
            String data = rq.text("Data", "");
            Element p = data.isEmpty() ? null : h.find("patient", "admission", data);
            String code = p == null ? data : p.getAttribute("code");
            s.send(code.isEmpty() ? rq.ko("No patient code in the tag")
                    : rq.ok("<TagDecodeResult>" + Xml.tag("PatientCode", code) + "</TagDecodeResult>"));
        });
        server.on("GetPatientByCode_RQ", (s, rq) -> {
            Element p = patientByCode(h, rq.text("PatientCode", ""));
            Element bed = p == null ? null : h.find("bed", "patient", p.getAttribute("id"));
            s.send(p == null ? rq.ko("Unknown patient code " + rq.text("PatientCode", ""))
                    : rq.ok(CoreService.patient(p) + (bed == null ? "" : CoreService.bed(h, s, bed))));
        });
        server.on("PatientManager/Search_RQ", (s, rq) -> {
            String code = rq.text("Code", "");
            String given = rq.text("GivenName", "").toLowerCase();
            String family = rq.text("FamilyName", "").toLowerCase();
            List<Element> found = new ArrayList<>();
            for (Element p : h.all("patient"))
                if (code.isEmpty() ? p.getAttribute("given").toLowerCase().contains(given)
                        && p.getAttribute("family").toLowerCase().contains(family)
                        : code.equalsIgnoreCase(p.getAttribute("code")))
                    found.add(p);
            StringBuilder body = new StringBuilder();
            for (Element p : page(found, rq)) {
                Element bed = h.find("bed", "patient", p.getAttribute("id"));
                body.append("<PatientSearchResult>").append(CoreService.patient(p))
                        .append(bed == null ? "" : CoreService.bed(h, s, bed)).append("</PatientSearchResult>");
            }
            s.send(rq.ok(body.toString()));
        });
        server.on("GetLocations_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<Locations>");
            for (Element l : h.all("location")) {
                body.append("<Location>").append(Xml.tag("LocationID", l, "id")).append(Xml.tag("LocationName", l, "name"));
                for (Element bed : h.all("bed"))
                    if (bed.getAttribute("location").equals(l.getAttribute("id")) && bed.getAttribute("patient").isEmpty())
                        body.append("<Bed>").append(Xml.tag("ID", bed, "id")).append(Xml.tag("Name", bed, "name")).append("</Bed>");
                body.append("</Location>");
            }
            s.send(rq.ok(body.append("</Locations>").toString()));
        });
        server.on("CreatePatient_RQ", (s, rq) -> {
            Element bed = h.find("bed", "id", value(rq, "BedID"));
            String code = value(rq, "Code");
            // With no bed chosen (the form lets the placeholder through) the patient is created without one.
            if (bed == null ? !value(rq, "BedID").isEmpty() : !bed.getAttribute("patient").isEmpty()) {
                s.send(rq.ko("The bed is not free"));
                return;
            }
            if (!code.isEmpty() && patientByCode(h, code) != null) {
                s.send(rq.ko("A patient with the code " + code + " exists"));
                return;
            }
            Element p = h.add(h.section("patients"), "patient", "id", String.valueOf(h.nextId("patient", "id")), "code", code,
                    "family", value(rq, "FamilyName"), "given", value(rq, "GivenName"), "sex", value(rq, "Sex"),
                    "birthdate", value(rq, "Birthdate"));
            s.send(rq.ok(CoreService.patient(p) + (bed == null ? "" : CoreService.bed(h, s, bed))));
            if (bed == null)
                return;
            bed.setAttribute("patient", p.getAttribute("id"));
            server.push("PatientManager", "Domain", "PatientAdmitted_RQ",
                    Xml.tag("BedID", bed, "id") + CoreService.patient(p));
        });
        server.on("SavePatientPicture_RQ", (s, rq) -> {
            Element p = h.find("patient", "id", rq.text("PatientID"));
            String file = rq.text("FileName", "");
            if (p == null || file.isEmpty()) {
                s.send(rq.ko("Unknown patient or no picture"));
                return;
            }
            p.setAttribute("picture", file);
            s.send(rq.ok(""));
            server.push("PatientManager", "Domain", "PatientEdited_RQ", CoreService.patient(p));
        });
        server.on("ResolveDeviceBarcode_RQ", (s, rq) -> {
            Element d = null;
            for (Element e : Hospital.children(section, "device", false))
                if (rq.text("Data", "").equals(e.getAttribute("barcode")) || rq.text("Data", "").equals(e.getAttribute("serial")))
                    d = e;
            s.send(d == null ? rq.ko("Unknown device barcode " + rq.text("Data")) : rq.ok(Xml.tag("DeviceCode", d, "code")));
        });
        server.on("GetDevice_RQ", (s, rq) -> {
            Element d = device(section, decode(rq.text("ID")));
            s.send(d == null ? rq.ko("Unknown device " + decode(rq.text("ID"))) : rq.ok(device(h, d)));
        });
        server.on("IdentityManager/MonitorStart_RQ", (s, rq) -> {
            Element d = device(section, rq.text("ID"));
            if (d == null) {
                s.send(rq.ko("Unknown device " + rq.text("ID")));
                return;
            }
            s.send(rq.ok(""));
            if (Boolean.parseBoolean(d.getAttribute("online")))
                s.send(Message.build("IdentityManager", "IDENTITY", "Acquisition_RQ", null, null, "<Device>"
                        + Xml.tag("Name", d, "name") + Xml.tag("Type", d, "type") + "</Device>" + params(d, false)));
        });
        server.on("IdentityManager/MonitorStop_RQ", (s, rq) -> s.send(rq.ok("")));
        server.on("GetLastCommunicationData_RQ", (s, rq) -> {
            Element d = device(section, rq.text("ID"));
            s.send(d == null ? rq.ko("Unknown device " + rq.text("ID")) : rq.ok(device(h, d) + params(d, true)));
        });
        server.on("GetDeviceSnapshot_RQ", (s, rq) -> {
            Element d = h.find("device", "id", rq.text("ActualDeviceID"));
            s.send(d == null ? rq.ko("Unknown device") : rq.ok(params(d, true)));
        });
        server.on("AttachByID_RQ", (s, rq) -> {
            Element d = device(section, decode(rq.text("DeviceCode")));
            Element p = h.find("patient", "id", rq.text("PatientID"));
            if (d == null || p == null || !d.getAttribute("patient").isEmpty()) {
                s.send(rq.ko(d == null || p == null ? "Unknown device or patient" : "The device is attached to another patient"));
                return;
            }
            d.setAttribute("patient", p.getAttribute("id"));
            if (!rq.text("ResourceValue", "").isEmpty())
                d.setAttribute("resource", rq.text("ResourceValue"));
            s.send(rq.ok(""));
            server.push("IdentityManager", "IDENTITY", "DeviceAttached_RQ", device(h, d));
        });
        server.on("DetachByID_RQ", (s, rq) -> {
            Element d = h.find("device", "id", rq.text("ID"));
            if (d == null || d.getAttribute("patient").isEmpty()) {
                s.send(rq.ko("The device is not attached"));
                return;
            }
            String body = device(h, d);
            d.setAttribute("patient", "");
            s.send(rq.ok(""));
            server.push("IdentityManager", "IDENTITY", "DeviceDetached_RQ", body);
        });
        server.on("ResolveResourceCode_RQ", (s, rq) -> {
            Element r = null;
            for (Element e : Hospital.children(section, "resource", false))
                if (decode(rq.text("Data")).equals(e.getAttribute("tag")))
                    r = e;
            s.send(r == null ? rq.ko("Unknown resource " + decode(rq.text("Data"))) : rq.ok(Xml.tag("ResourceCode", r, "code")));
        });
        server.on("LinkResource_RQ", (s, rq) -> {
            Element d = h.find("device", "id", rq.text("ActualDeviceID"));
            if (d == null) {
                s.send(rq.ko("Unknown device"));
                return;
            }
            d.setAttribute("resource", rq.text("ResourceID", ""));
            s.send(rq.ok(""));
            server.push("IdentityManager", "IDENTITY", d.getAttribute("patient").isEmpty()
                    ? "DeviceUnassignedInfoUpdate_RQ" : "DeviceAssignedInfoUpdate_RQ", device(h, d));
        });
        server.on("GetAssignedDevices_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element p : h.all("patient")) {
                StringBuilder devices = new StringBuilder();
                for (Element d : Hospital.children(section, "device", false))
                    if (d.getAttribute("patient").equals(p.getAttribute("id")))
                        devices.append(device(h, d));
                if (devices.length() > 0)
                    body.append("<Assignment>").append(CoreService.patient(p)).append(devices).append("</Assignment>");
            }
            s.send(rq.ok(body.toString()));
        });
        server.on("GetAssignedDevicesByDomain_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element bed : h.all("bed")) {
                Element p = h.find("patient", "id", bed.getAttribute("patient"));
                if (p != null)
                    body.append("<Assignment>").append(CoreService.patient(p))
                            .append(Xml.tag("DevicesCount", attached(section, p).size())).append("</Assignment>");
            }
            s.send(rq.ok(body.toString()));
        });
        server.on("GetAssignedDevicesByID_RQ", (s, rq) -> {
            Element bed = h.find("bed", "id", rq.text("ID"));
            Element p = bed == null ? null : h.find("patient", "id", bed.getAttribute("patient"));
            StringBuilder body = new StringBuilder(p == null ? "" : Xml.tag("ID", p, "id"));
            if (p != null)
                for (Element d : attached(section, p))
                    body.append(device(h, d));
            s.send(rq.ok(body.toString()));
        });
        server.on("GetUnassignedDevices_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element d : Hospital.children(section, "device", false))
                if (d.getAttribute("patient").isEmpty())
                    body.append(device(h, d));
            s.send(rq.ok(body.toString()));
        });
        server.on("IdentityManager/Search_RQ", (s, rq) -> {
            String text = rq.text("Text", "").toLowerCase();
            List<Element> found = new ArrayList<>();
            for (Element d : Hospital.children(section, "device", false))
                if ((d.getAttribute("name") + " " + d.getAttribute("serial") + " " + d.getAttribute("code")).toLowerCase().contains(text))
                    found.add(d);
            StringBuilder body = new StringBuilder();
            for (Element d : page(found, rq))
                body.append(device(h, d));
            s.send(rq.ok(body.toString()));
        });
        server.on("ValidateAssociation", (s, rq) -> {
            Element t = null;
            for (Element e : Hospital.children(section, "therapy", false))
                if (e.getAttribute("transition").equals(rq.text("Code")) && e.getAttribute("patientId").equals(rq.text("PatientID")))
                    t = e;
            Element d = h.find("device", "id", rq.text("DeviceID"));
            boolean valid = t != null && d != null && t.getAttribute("device").equals(d.getAttribute("id"));
            String description = t == null ? "No therapy " + rq.text("Code") + " for this patient"
                    : valid ? t.getAttribute("drug") + " runs on " + d.getAttribute("name") + " " + d.getAttribute("serial")
                    : t.getAttribute("drug") + " is not prescribed on this device";
            s.send(Message.build(rq.destination, rq.source, "ValidateAssociation", "OK", null,
                    Xml.tag("IsValid", valid) + Xml.tag("Description", description)));
        });
    }

    /** The patient whose code is that text, or null. */
    private static Element patientByCode(Hospital h, String code) {
        for (Element p : h.all("patient"))
            if (code != null && !code.isEmpty() && code.equalsIgnoreCase(p.getAttribute("code")))
                return p;
        return null;
    }

    /** The device of that code, or of that name@serial, or null. */
    private static Element device(Element section, String key) {
        for (Element d : Hospital.children(section, "device", false))
            if (key.equals(d.getAttribute("code")) || key.equals(d.getAttribute("name") + "@" + d.getAttribute("serial")))
                return d;
        return null;
    }

    /** The devices attached to the patient. */
    private static List<Element> attached(Element section, Element patient) {
        List<Element> out = new ArrayList<>();
        for (Element d : Hospital.children(section, "device", false))
            if (d.getAttribute("patient").equals(patient.getAttribute("id")))
                out.add(d);
        return out;
    }

    /** The IdentityDevice element of the replies and pushes. */
    private static String device(Hospital h, Element d) {
        Element p = h.find("patient", "id", d.getAttribute("patient"));
        Element bed = p == null ? null : h.find("bed", "patient", p.getAttribute("id"));
        return "<IdentityDevice>" + Xml.tag("ActualDeviceID", d, "id") + Xml.tag("Name", d, "name")
                + Xml.tag("Serial", d, "serial") + Xml.tag("DeviceCode", d, "code") + Xml.tag("DeviceType", d, "type")
                + Xml.tag("DeviceSubType", d, "subType") + Xml.tag("IsIdentity", d, "identity")
                + Xml.tag("ResourceID", d, "resource")
                + (p == null ? "" : Xml.tag("PatientID", p, "id")
                + Xml.tag("PatientName", p.getAttribute("family") + " " + p.getAttribute("given")))
                + (bed == null ? "" : Xml.tag("BedName", bed, "name")) + "</IdentityDevice>";
    }

    /** The device's parameters, their time as yyyyMMddHHmmss (last values) or epoch seconds (live). */
    private static String params(Element d, boolean stamped) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder out = new StringBuilder();
        for (Element p : Hospital.children(d, "param", false)) {
            long seconds = Long.parseLong(p.getAttribute("time"));
            out.append("<Param>").append(Xml.tag("Code", p, "code")).append(Xml.tag("Name", p, "name"))
                    .append(Xml.tag("Value", p, "value")).append(Xml.tag("Unit", p, "unit"))
                    .append(Xml.tag("Time", stamped ? format.format(new Date(seconds * 1000)) : String.valueOf(seconds)))
                    .append("</Param>");
        }
        return out.toString();
    }

    /** The Skip/Take page of a result list (all of it when the request gives no Take). */
    private static List<Element> page(List<Element> found, Message rq) {
        int skip = Math.min(found.size(), Integer.parseInt(rq.text("Skip", "0")));
        int take = Integer.parseInt(rq.text("Take", "0"));
        return found.subList(skip, take > 0 ? Math.min(found.size(), skip + take) : found.size());
    }

    /** The text of a field that the app writes without escaping; its "null" is no value. */
    private static String value(Message rq, String tag) {
        String text = rq.text(tag, "");
        return "null".equals(text) ? "" : text;
    }

    /** The text of a Base64 value as the app sends device codes. */
    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
