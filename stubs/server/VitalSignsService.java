/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The vital signs requests.
 */
package server;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The vital signs manager: the standard datasets and their items, each patient's enabled datasets
 * (interval and reminder), the datasets recorded, their scores, the reminders due and the media.
 * Recording, editing and enabling push ActualDatasetAdded_RQ, ActualDatasetEdited_RQ and
 * EnableDatasetNotification_RQ to every connected app.
 */
public final class VitalSignsService {

    private static final String MANAGER = "VitalSignsManager";
    private static final String MODULE = "VITALSIGNS";

    private VitalSignsService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        Element vs = h.section("vitalSigns");
        server.on("GetActiveDatasets_RQ", (s, rq) -> {
            String patient = rq.text("ID");
            if (h.find("patient", "id", patient) == null) {
                s.send(rq.ko("Unknown patient " + patient));
                return;
            }
            StringBuilder body = new StringBuilder("<ActualDatasets>");
            for (Element e : Hospital.children(vs, "vsEnrollment", false))
                if (e.getAttribute("patient").equals(patient)) {
                    Element sd = h.find("vsDataset", "id", e.getAttribute("dataset"));
                    body.append("<ActualDataset>").append(Xml.tag("ade_ID", e, "id"))
                            .append(Xml.tag("Name", sd, "name")).append(Xml.tag("Description", sd, "description"))
                            .append(Xml.tag("PatientID", patient)).append(Xml.tag("sd_ID", sd, "id"))
                            .append(Xml.tag("Paging", sd, "paging")).append(Xml.tag("Enabled", e, "enabled"))
                            .append(Xml.tag("Reminder", e, "reminder")).append(Xml.tag("StartTime", e, "start"))
                            .append(Xml.tag("Timing", sd, "timing")).append(Xml.tag("LastEntryUTC", e.getAttribute("last")))
                            .append(Xml.tag("Count", records(vs, e.getAttribute("id")).size()))
                            .append(Xml.tag("IsScore", sd.getElementsByTagName("vsLevel").getLength() > 0 ? 1 : 0))
                            .append(Xml.tag("Interval", e, "interval")).append("</ActualDataset>");
                }
            s.send(rq.ok(body.append("</ActualDatasets>").toString()));
        });
        server.on("GetAllDatasets_RQ", (s, rq) -> {
            String patient = rq.text("ID");
            StringBuilder body = new StringBuilder("<StandardDatasets>");
            for (Element sd : Hospital.children(vs, "vsDataset", false)) {
                Element e = enrollment(vs, patient, sd.getAttribute("id"));
                body.append("<StandardDataset>").append(Xml.tag("sd_ID", sd, "id"))
                        .append(Xml.tag("Category", sd, "category")).append(Xml.tag("Code", sd, "code"))
                        .append(Xml.tag("Name", sd, "name")).append(Xml.tag("Timing", sd, "timing"))
                        .append(Xml.tag("Version", sd, "version"))
                        .append(Xml.tag("Interval", e == null ? sd.getAttribute("interval") : e.getAttribute("interval")))
                        .append(Xml.tag("Enabled", e != null && "true".equals(e.getAttribute("enabled"))))
                        .append(Xml.tag("Reminder", e != null && "true".equals(e.getAttribute("reminder"))))
                        .append("</StandardDataset>");
            }
            s.send(rq.ok(body.append("</StandardDatasets>").toString()));
        });
        server.on("EnableDataset_RQ", (s, rq) -> {
            String patient = rq.text("PatientID");
            Element sd = h.find("vsDataset", "id", rq.text("sd_ID"));
            if (sd == null || h.find("patient", "id", patient) == null) {
                s.send(rq.ko("Unknown dataset or patient"));
                return;
            }
            Element e = enrollment(vs, patient, sd.getAttribute("id"));
            if (e == null)
                e = h.add(vs, "vsEnrollment", "id", "ADE" + next(vs, "vsEnrollment"), "dataset", sd.getAttribute("id"),
                        "patient", patient, "start", String.valueOf(System.currentTimeMillis() / 1000), "last", "");
            e.setAttribute("enabled", String.valueOf(Boolean.parseBoolean(rq.text("Enabled"))));
            e.setAttribute("interval", rq.text("Interval", "0"));
            e.setAttribute("reminder", String.valueOf(Boolean.parseBoolean(rq.text("Reminder"))));
            s.send(rq.ok(""));
            server.push(MANAGER, MODULE, "EnableDatasetNotification_RQ", Xml.tag("PatientID", patient)
                    + Xml.tag("sd_ID", sd, "id") + Xml.tag("ade_ID", e, "id") + Xml.tag("Enabled", e, "enabled")
                    + Xml.tag("Active", due(e)));
        });
        server.on("GetStandardItems_RQ", (s, rq) -> {
            Element sd = h.find("vsDataset", "id", rq.text("ID"));
            if (sd == null) {
                s.send(rq.ko("Unknown dataset " + rq.text("ID")));
                return;
            }
            StringBuilder body = new StringBuilder(Xml.tag("Name", sd.getAttribute("id")));
            for (Element item : Hospital.children(sd, "vsItem", false)) {
                body.append("<StandardItem>").append(Xml.tag("si_ID", item, "id")).append(Xml.tag("Name", item, "name"))
                        .append(Xml.tag("Description", item, "name"))
                        .append(Xml.tag("Unit", item, "unit")).append(Xml.tag("MinValue", item, "min"))
                        .append(Xml.tag("MaxValue", item, "max")).append(Xml.tag("Type", item, "type"))
                        .append(Xml.tag("Position", item, "position")).append(Xml.tag("DefaultValue", item, "default"))
                        .append(Xml.tag("CanBeRequested", item.hasAttribute("parameter")))
                        .append(Xml.tag("Formula", item.hasAttribute("scoreOf")));
                for (Element o : Hospital.children(item, "vsOption", false))
                    body.append("<Option>").append(Xml.tag("ID", o, "id")).append(Xml.tag("Name", o, "name"))
                            .append(Xml.tag("Value", o, "score")).append("</Option>");
                body.append("</StandardItem>");
            }
            s.send(rq.ok(body.toString()));
        });
        // The value of an item bound to a monitored parameter: the patient's latest value of it (the online
        // section's values, "ago" minutes old), time -1 when there is none.
        server.on("GetParameterValue_RQ", (s, rq) -> {
            Element si = h.find("vsItem", "id", rq.text("si_ID"));
            if (si == null || h.find("patient", "id", rq.text("PatientID")) == null) {
                s.send(rq.ko("Unknown item or patient"));
                return;
            }
            Element latest = latest(h, rq.text("PatientID"), si.getAttribute("parameter"));
            s.send(rq.ok(Xml.tag("si_ID", si, "id") + Xml.tag("UnitID", si, "parameter") + Xml.tag("Unit", si, "unit")
                    + Xml.tag("Value", latest == null ? "" : latest.getAttribute("value")) + Xml.tag("IndexValue", "")
                    + times(latest)));
        });
        // The option of a choice bound to a monitored parameter whose range holds the patient's latest value.
        server.on("GetSubItemFromParameter_RQ", (s, rq) -> {
            Element si = h.find("vsItem", "id", rq.text("si_ID"));
            if (si == null || h.find("patient", "id", rq.text("PatientID")) == null) {
                s.send(rq.ko("Unknown item or patient"));
                return;
            }
            Element latest = latest(h, rq.text("PatientID"), si.getAttribute("parameter"));
            String option = "";
            for (Element o : Hospital.children(si, "vsOption", false))
                if (latest != null && Double.parseDouble(latest.getAttribute("value")) >= Double.parseDouble(o.getAttribute("from"))
                        && Double.parseDouble(latest.getAttribute("value")) < Double.parseDouble(o.getAttribute("to")))
                    option = o.getAttribute("id");
            s.send(rq.ok(Xml.tag("si_ID", si, "id") + Xml.tag("SubItemID", option) + Xml.tag("IndexValue", "")
                    + times(option.isEmpty() ? null : latest)));
        });
        // The points of the patient's latest value of the monitored parameter that an item scores, by the item's bands.
        server.on("GetScoreValue_RQ", (s, rq) -> {
            Element si = h.find("vsItem", "id", rq.text("si_ID"));
            if (si == null || h.find("patient", "id", rq.text("PatientID")) == null) {
                s.send(rq.ko("Unknown item or patient"));
                return;
            }
            Element latest = latest(h, rq.text("PatientID"), si.getAttribute("scoreOf"));
            String points = latest == null ? "" : String.valueOf(points(si, latest.getAttribute("value")));
            // The score, and the same as the row's input value.
            s.send(rq.ok(Xml.tag("si_ID", si, "id") + Xml.tag("Value", points) + Xml.tag("IndexValue", points) + times(latest)));
        });
        HospitalServer.Handler score = (s, rq) -> {
            String id = rq.text("ID");
            Element record = h.find("vsRecord", "id", id);
            Element enrollment = h.find("vsEnrollment", "id", record == null ? id : record.getAttribute("enrollment"));
            Element sd = enrollment == null ? null : h.find("vsDataset", "id", enrollment.getAttribute("dataset"));
            if (sd == null) {
                s.send(rq.ko("Unknown dataset " + id));
                return;
            }
            int total = 0;
            for (Element item : rq.elements("Item")) {
                Element si = child(sd, "vsItem", Message.text(item, "Id"));
                // A choice sends the option's id as its index value and its text as the value.
                String index = Message.text(item, "IndexValue");
                String value = index == null || index.isEmpty() ? Message.text(item, "Value") : index;
                if (si == null || value == null || value.isEmpty())
                    continue;
                try {
                    total += points(si, value);
                } catch (NumberFormatException e) {
                    s.send(rq.ko("Not a number: " + si.getAttribute("name") + " " + value));
                    return;
                }
            }
            Element level = null;
            for (Element l : Hospital.children(sd, "vsLevel", false))
                if (total >= Integer.parseInt(l.getAttribute("from")))
                    level = l;
            String desc = level == null ? "" : level.getAttribute("desc");
            s.send(Message.build(MANAGER, MODULE, rq.answer(), "OK", null, Xml.tag("Value", total)
                    + Xml.tag("Color", level == null ? "" : level.getAttribute("color")) + Xml.tag("Description", desc)));
        };
        server.on("CalculateNewScore_RQ", score);
        server.on("CalculateExistingScore_RQ", score);
        server.on("AddActualDataset_RQ", (s, rq) -> {
            Element e = h.find("vsEnrollment", "id", rq.text("ade_ID"));
            if (e == null) {
                s.send(rq.ko("Unknown dataset " + rq.text("ade_ID")));
                return;
            }
            java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
            for (Element item : rq.elements("Item"))
                if (item.getParentNode().getNodeName().equals("Items"))
                    values.put(Message.text(item, "Id"), Message.text(item, "Value"));
            Element record = record(server, e, s.userId() == null ? "" : s.userId(),
                    rq.text("DatetimeClinicalUTC", String.valueOf(System.currentTimeMillis() / 1000)), values);
            s.send(rq.ok(Xml.tag("ad_ID", record, "id")));
            added(server, e);
        });
        // A dataset recorded at another station: vitals ADE_ID ITEM=VALUE ...
        server.command("vitals", args -> {
            Element e = h.find("vsEnrollment", "id", args[1]);
            if (e == null)
                throw new IllegalArgumentException("unknown dataset " + args[1]);
            java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
            for (int i = 2; i < args.length; i++)
                values.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
            record(server, e, "", String.valueOf(System.currentTimeMillis() / 1000), values);
            added(server, e);
        });
        server.on("GetActualDatasetList_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<ActualDatasets>");
            Element e = h.find("vsEnrollment", "id", rq.text("ID"));
            List<Element> items = e == null ? List.of()
                    : Hospital.children(h.find("vsDataset", "id", e.getAttribute("dataset")), "vsItem", false);
            for (Element item : items)
                body.append("<Row>").append(Xml.tag("Type", item, "type")).append(Xml.tag("Name", item, "name"))
                        .append(Xml.tag("Unit", item, "unit")).append(Xml.tag("Id", item, "id")).append("</Row>");
            for (Element record : records(vs, rq.text("ID"))) {
                body.append("<ActualDataset>").append(Xml.tag("ad_ID", record, "id")).append(Xml.tag("Date", record, "date"))
                        .append(Xml.tag("Status", record.hasAttribute("edited") ? "edited" : ""));
                for (Element item : items) {
                    Element v = child(record, "vsValue", item.getAttribute("id"));
                    // A choice shows the name of the option picked.
                    Element o = v == null ? null : child(item, "vsOption", v.getAttribute("value"));
                    if (v != null)
                        body.append("<Item>").append(Xml.tag("Id", item, "id")).append(Xml.tag("Type", item, "type"))
                                .append(Xml.tag("Name", item, "name"))
                                .append(Xml.tag("Value", o == null ? v.getAttribute("value") : o.getAttribute("name")))
                                .append("</Item>");
                }
                body.append("</ActualDataset>");
            }
            s.send(rq.ok(body.append("</ActualDatasets>").toString()));
        });
        server.on("GetActualDatasetDetails_RQ", (s, rq) -> {
            Element record = h.find("vsRecord", "id", rq.text("ID"));
            if (record == null) {
                s.send(rq.ko("Unknown dataset " + rq.text("ID")));
                return;
            }
            Element sd = h.find("vsDataset", "id", h.find("vsEnrollment", "id", record.getAttribute("enrollment")).getAttribute("dataset"));
            StringBuilder body = new StringBuilder("<Items>");
            for (Element item : Hospital.children(sd, "vsItem", false)) {
                Element v = child(record, "vsValue", item.getAttribute("id"));
                body.append("<Item>").append(Xml.tag("Id", item, "id")).append(Xml.tag("Type", item, "type"))
                        .append(Xml.tag("Label", item, "name")).append(Xml.tag("Name", item, "name"))
                        .append(Xml.tag("Value", v == null ? "" : v.getAttribute("value"))).append(Xml.tag("Unit", item, "unit"))
                        .append(Xml.tag("MinValue", item, "min")).append(Xml.tag("MaxValue", item, "max"));
                for (Element o : Hospital.children(item, "vsOption", false))
                    body.append("<Option>").append(Xml.tag("ID", o, "id")).append(Xml.tag("Name", o, "name"))
                            .append(Xml.tag("Value", o, "score"))
                            .append(Xml.tag("Checked", v != null && o.getAttribute("id").equals(v.getAttribute("value"))))
                            .append("</Option>");
                body.append("</Item>");
            }
            s.send(rq.ok(body.append("</Items>").toString()));
        });
        server.on("EditActualDataset_RQ", (s, rq) -> {
            Element record = h.find("vsRecord", "id", rq.text("ad_ID"));
            if (record == null) {
                s.send(rq.ko("Unknown dataset " + rq.text("ad_ID")));
                return;
            }
            for (Element item : rq.elements("Item")) {
                Element v = child(record, "vsValue", Message.text(item, "Id"));
                if (v == null)
                    v = h.add(record, "vsValue", "item", Message.text(item, "Id"));
                v.setAttribute("value", Message.text(item, "Value"));
            }
            record.setAttribute("edited", String.valueOf(System.currentTimeMillis() / 1000));
            s.send(rq.ok(""));
            Element e = h.find("vsEnrollment", "id", record.getAttribute("enrollment"));
            server.push(MANAGER, MODULE, "ActualDatasetEdited_RQ", Xml.tag("PatientID", e, "patient")
                    + Xml.tag("Name", h.find("vsDataset", "id", e.getAttribute("dataset")), "name") + Xml.tag("ad_ID", record, "id"));
        });
        server.on("GetReminders_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<ExpiredDatasets>");
            for (Element e : Hospital.children(vs, "vsEnrollment", false))
                if ("true".equals(e.getAttribute("reminder")) && due(e))
                    body.append("<ExpiredDataset>").append(Xml.tag("ade_ID", e, "id")).append(Xml.tag("PatientID", e, "patient"))
                            .append(Xml.tag("Name", h.find("vsDataset", "id", e.getAttribute("dataset")), "name"))
                            .append("</ExpiredDataset>");
            s.send(rq.ok(body.append("</ExpiredDatasets>").toString()));
        });
        server.on("GetMedias_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<Medias>");
            for (Element m : Hospital.children(vs, "vsMedia", false))
                if (m.getAttribute("record").equals(rq.text("ID")) || m.getAttribute("item").equals(rq.text("ID")))
                    body.append("<Media>").append(Xml.tag("ID", m, "id")).append(Xml.tag("Name", m, "name"))
                            .append(Xml.tag("Location", m, "location")).append("</Media>");
            s.send(rq.ok(body.append("</Medias>").toString()));
        });
    }

    /** The patient's latest value of an online parameter ("ago" minutes old), or null. */
    private static Element latest(Hospital h, String patient, String parameter) {
        Element latest = null;
        for (Element v : Hospital.children(h.section("online"), "value", false))
            if (v.getAttribute("patient").equals(patient) && v.getAttribute("parameter").equals(parameter)
                    && (latest == null || Long.parseLong(v.getAttribute("ago")) < Long.parseLong(latest.getAttribute("ago"))))
                latest = v;
        return latest;
    }

    /** The time of a value and the server's time (epoch seconds), the time -1 when there is no value. */
    private static String times(Element value) {
        long now = System.currentTimeMillis() / 1000;
        return Xml.tag("Time", value == null ? -1 : now - 60 * Long.parseLong(value.getAttribute("ago"))) + Xml.tag("Now", now);
    }

    /** Stores a recorded dataset of an enrollment. */
    private static Element record(HospitalServer server, Element e, String user, String time, java.util.Map<String, String> values) {
        Hospital h = server.hospital();
        Element vs = h.section("vitalSigns");
        Element record = h.add(vs, "vsRecord", "id", "AD" + next(vs, "vsRecord"), "enrollment", e.getAttribute("id"),
                "date", time, "user", user);
        for (java.util.Map.Entry<String, String> v : values.entrySet())
            h.add(record, "vsValue", "item", v.getKey(), "value", v.getValue());
        e.setAttribute("last", time);
        return record;
    }

    private static void added(HospitalServer server, Element e) {
        server.push(MANAGER, MODULE, "ActualDatasetAdded_RQ", Xml.tag("PatientID", e, "patient") + Xml.tag("ade_ID", e, "id"));
    }

    /** The points of one value: the option's score, or the score of the band that holds the number. */
    private static int points(Element item, String value) {
        List<Element> options = Hospital.children(item, "vsOption", false);
        for (Element o : options)
            if (o.getAttribute("id").equals(value))
                return Integer.parseInt(o.getAttribute("score"));
        if (!options.isEmpty())
            return 0;
        double number = Double.parseDouble(value);
        for (Element band : Hospital.children(item, "vsBand", false))
            if (number >= Double.parseDouble(band.getAttribute("from")) && number < Double.parseDouble(band.getAttribute("to")))
                return Integer.parseInt(band.getAttribute("score"));
        return 0;
    }

    /** An enabled dataset is due when it was never recorded or its interval has passed since the last record. */
    private static boolean due(Element enrollment) {
        if (!"true".equals(enrollment.getAttribute("enabled")))
            return false;
        String last = enrollment.getAttribute("last");
        long interval = 60L * Long.parseLong(enrollment.getAttribute("interval").isEmpty() ? "0" : enrollment.getAttribute("interval"));
        return last.isEmpty() || Long.parseLong(last) + interval <= System.currentTimeMillis() / 1000;
    }

    private static Element enrollment(Element vs, String patient, String dataset) {
        for (Element e : Hospital.children(vs, "vsEnrollment", false))
            if (e.getAttribute("patient").equals(patient) && e.getAttribute("dataset").equals(dataset))
                return e;
        return null;
    }

    private static List<Element> records(Element vs, String enrollment) {
        List<Element> out = new java.util.ArrayList<>();
        for (Element r : Hospital.children(vs, "vsRecord", false))
            if (r.getAttribute("enrollment").equals(enrollment))
                out.add(r);
        return out;
    }

    private static Element child(Element parent, String tag, String id) {
        for (Element e : Hospital.children(parent, tag, false))
            if (id != null && id.equals(e.getAttribute(tag.equals("vsValue") ? "item" : "id")))
                return e;
        return null;
    }

    private static int next(Element vs, String tag) {
        int max = 0;
        for (Element e : Hospital.children(vs, tag, false))
            max = Math.max(max, Integer.parseInt(e.getAttribute("id").replaceAll("\\D", "")));
        return max + 1;
    }
}
