/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The vitals web services.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

/**
 * The vitals web services (module VITALSMOBILE) under the path of its {@code <api>} entry: each
 * patient's datasets and their reminders, a standard dataset's structure, its score, saving, reading
 * and deleting a recorded dataset, its history page by page, default and sub-item values, the
 * media of a dataset item, and the pictures of device displays that the OCR app read. The data are
 * the {@code <vitals>} section of hospital.xml. A record added, edited or deleted is pushed to the
 * apps of the other users.
 */
public final class VitalsService {

    private VitalsService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        Element api = h.find("api", "module", "VITALSMOBILE");
        String base = api == null ? "/vitals" : api.getAttribute("path");
        server.http(base + "/", exchange -> {
            if (!Http.authorized(exchange, h))
                return;
            String[] all = Http.path(exchange);
            String[] p = java.util.Arrays.copyOfRange(all, base.replaceAll("^/+", "").split("/+").length, all.length);
            Object answer;
            try {
                answer = answer(server, exchange, p);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            if (answer instanceof byte[])
                Http.send(exchange, 200, "application/octet-stream", (byte[]) answer);
            else if (answer instanceof java.util.Optional)
                Http.json(exchange, 200, ((java.util.Optional<?>) answer).orElse(null));
            else if (answer == null)
                Http.send(exchange, 404, "text/plain", ("no such resource: " + String.join("/", p)).getBytes(StandardCharsets.UTF_8));
            else
                Http.json(exchange, answer instanceof Integer ? 400 : 200, answer instanceof Integer ? "invalid request" : answer);
        });
    }

    /**
     * The answer to one request (a numeric item's sub-item for a value is the score band that the
     * value falls in, with the value itself; an integer item's value, empty too, that no band holds
     * has one with an empty id, which its row reads as none): a JSON value, bytes, null for an unknown resource, an empty Optional for no value (JSON null), an Integer for a refused one. */
    private static Object answer(HospitalServer server, HttpExchange ex, String[] p) throws Exception {
        Hospital h = server.hospital();
        Element vitals = h.section("vitals");
        String user = ex.getRequestHeaders().getFirst("ums-user-id");
        String method = ex.getRequestMethod();
        Map<String, String> q = Http.query(ex);
        String head = p.length > 0 ? p[0] : "";
        if (head.equals("ocr") && p.length == 2 && method.equals("POST")) {
            byte[] body = Http.bytes(ex);
            Element image = h.add(vitals, "ocrImage", "id", String.valueOf(h.nextId("ocrImage", "id")), "file",
                    fileName(new String(body, StandardCharsets.ISO_8859_1)), "created", now());
            image.setTextContent(Base64.getEncoder().encodeToString(part(body)));
            return image.getAttribute("id");
        }
        if (p.length < 2 || h.find("patient", "id", p[1]) == null)
            return null;
        String patient = p[1];
        if (head.equals("datasets")) {
            if (p.length == 2) {
                List<Object> out = new ArrayList<>();
                for (Element std : Hospital.children(vitals, "standard", false))
                    if (enrol(h, patient, std, false) != null)
                        out.add(patientDataset(h, patient, std));
                return out;
            }
            if (p[2].equals("available")) {
                List<Object> out = new ArrayList<>();
                for (Element std : Hospital.children(vitals, "standard", false)) {
                    Element e = enrol(h, patient, std, false);
                    Map<String, Object> m = standard(std, e);
                    m.put("IsEnabledByDefault", Boolean.parseBoolean(std.getAttribute("enabledByDefault")));
                    out.add(m);
                }
                return out;
            }
            if (p[2].equals("configuration") && method.equals("POST")) {
                Map<?, ?> c = (Map<?, ?>) Json.parse(Http.body(ex));
                Element std = h.find("standard", "id", (String) c.get("StandardId"));
                if (std == null)
                    return 400;
                Element e = enrol(h, patient, std, true);
                e.setAttribute("reminder", String.valueOf(Boolean.TRUE.equals(c.get("Reminder"))));
                e.setAttribute("enabled", String.valueOf(Boolean.TRUE.equals(c.get("Enabled"))));
                if (c.get("Interval") instanceof Number)
                    e.setAttribute("interval", String.valueOf(((Number) c.get("Interval")).intValue()));
                return std.getAttribute("id");
            }
            if (p[2].equals("standard") && p.length == 4) {
                int number = Integer.parseInt(q.getOrDefault("pageNumber", "1"));
                int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "10")));
                List<Element> records = actuals(h, patient, p[3], true);
                List<Object> items = new ArrayList<>();
                for (int i = (number - 1) * size; i >= 0 && i < Math.min(records.size(), number * size); i++)
                    items.add(shortActual(h, records.get(i)));
                int pages = (records.size() + size - 1) / size;
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("HasNextPage", number < pages);
                page.put("HasPreviousPage", number > 1);
                page.put("IsFirstPage", number == 1);
                page.put("IsLastPage", number >= pages);
                page.put("Items", items);
                page.put("PagesCount", pages);
                page.put("PageNumber", number);
                page.put("PageSize", size);
                page.put("TotalItemsCount", records.size());
                return page;
            }
            return null;
        }
        if (head.equals("dataset") && p.length >= 3) {
            if (p[2].equals("structure") && p.length == 4) {
                Element std = h.find("standard", "id", p[3]);
                return std == null ? null : dataset(h, std, null);
            }
            if (p[2].equals("actual") && p.length == 4) {
                Element a = h.find("actual", "id", p[3]);
                return a == null || !patient.equals(a.getAttribute("patient")) ? null
                        : dataset(h, h.find("standard", "id", a.getAttribute("standard")), a);
            }
            if (p[2].equals("score") && p.length == 4) {
                Element std = h.find("standard", "id", p[3]);
                Map<?, ?> values = (Map<?, ?>) Json.parse(Http.body(ex));
                return std == null ? null : score(std, values);
            }
            if (p[2].equals("save") && method.equals("POST")) {
                Map<?, ?> s = (Map<?, ?>) Json.parse(Http.body(ex));
                Element std = h.find("standard", "id", (String) s.get("StandardId"));
                if (std == null || s.get("Items") == null)
                    return 400;
                Map<String, String> values = new LinkedHashMap<>();
                for (Object o : (List<?>) s.get("Items")) {
                    Map<?, ?> item = (Map<?, ?>) o;
                    if (item.get("Value") != null)
                        values.put((String) item.get("Id"), String.valueOf(item.get("Value")));
                }
                for (Element item : Hospital.children(std, "item", false))
                    if (Boolean.parseBoolean(item.getAttribute("required")) && values.getOrDefault(item.getAttribute("id"), "").isEmpty())
                        return 400;
                String id = (String) s.get("ActualId");
                Element a = id == null || id.isEmpty() ? null : h.find("actual", "id", id);
                if (a == null) {
                    a = h.add(vitals, "actual", "id", String.valueOf(h.nextId("actual", "id")), "patient", patient,
                            "standard", std.getAttribute("id"), "time", now(), "user", String.valueOf(s.get("UserId")));
                } else {
                    a.setAttribute("edited", now());
                    a.setAttribute("editor", String.valueOf(s.get("UserId")));
                    for (Element v : Hospital.children(a, "value", false))
                        a.removeChild(v);
                }
                for (Map.Entry<String, String> v : values.entrySet())
                    h.add(a, "value", "item", v.getKey(), "value", v.getValue());
                if (a.getAttribute("edited").isEmpty())
                    push(server, user, "ActualDatasetAdded_RQ", Xml.tag("PatientID", patient) + Xml.tag("ade_ID", std.getAttribute("id")));
                else
                    push(server, user, "ActualDatasetEdited_RQ", record(a));
                return a.getAttribute("id");
            }
            if (p[2].equals("delete") && method.equals("DELETE")) {
                Map<?, ?> d = (Map<?, ?>) Json.parse(Http.body(ex));
                Element a = h.find("actual", "id", (String) d.get("ActualId"));
                if (a == null || !patient.equals(a.getAttribute("patient")) || "true".equals(a.getAttribute("deleted")))
                    return null;
                if (String.valueOf(d.get("Reason")).isBlank())
                    return 400;
                a.setAttribute("deleted", "true");
                a.setAttribute("reason", (String) d.get("Reason"));
                a.setAttribute("deleter", String.valueOf(d.get("UserId")));
                a.setAttribute("deletedAt", now());
                push(server, user, "ActualDatasetDeleted_RQ", record(a));
                return a.getAttribute("id");
            }
            return null;
        }
        if (head.equals("dataset-item") && p.length >= 4) {
            if (p[2].equals("sub-item") && p.length == 5) {
                Element item = item(h, p[3], p[4]);
                String value = q.getOrDefault("value", "");
                if (item != null)
                    for (Element sub : Hospital.children(item, "sub", false))
                        if (chosen(sub, value))
                            return sub(sub, true);
                if (item != null && value.matches("-?\\d+(\\.\\d+)?"))
                    for (Element band : Hospital.children(item, "band", false))
                        if (Double.parseDouble(value) <= Double.parseDouble(band.getAttribute("upTo")))
                            return option(item.getAttribute("id") + "-" + band.getAttribute("upTo"), true, band.getAttribute("points"), value);
                if (item != null && item.getAttribute("type").equals("INTEGER"))
                    return option("", false, "", value);
                return item == null ? null : java.util.Optional.empty();
            }
            if (p[2].equals("values") && p.length == 5) {
                Element item = item(h, p[3], p[4]);
                if (item == null)
                    return null;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Type", item.getAttribute("type"));
                m.put("ItemId", item.getAttribute("id"));
                m.put("ItemValidationKey", item.getAttribute("validationKey"));
                m.put("Value", item.getAttribute("default"));
                for (Element a : actuals(h, patient, p[3], false))
                    for (Element v : Hospital.children(a, "value", false))
                        if (v.getAttribute("item").equals(item.getAttribute("id")) && m.get("DateTimeClinical") == null) {
                            m.put("Value", v.getAttribute("value"));
                            m.put("DateTimeClinical", a.getAttribute("time"));
                        }
                return m;
            }
            if (p[2].equals("medias") && p.length == 5) {
                List<Object> out = new ArrayList<>();
                for (Element m : Hospital.children(vitals, "media", false))
                    if (m.getAttribute("patient").equals(patient) && m.getAttribute("item").equals(p[4])
                            && (m.getAttribute("actual").isEmpty() || m.getAttribute("actual").equals(p[3])))
                        out.add(media(m));
                return out;
            }
            if (p[2].equals("media") && p.length == 5 && p[4].equals("file")) {
                Element m = null;
                for (Element e : Hospital.children(vitals, "media", false))
                    if (e.getAttribute("id").equals(p[3]) && e.getAttribute("patient").equals(patient))
                        m = e;
                return m == null ? null : Base64.getDecoder().decode(m.getTextContent().trim());
            }
            if (p[2].equals("media") && p.length == 4 && method.equals("POST")) {
                byte[] body = Http.bytes(ex);
                Element m = h.add(vitals, "media", "id", String.valueOf(h.nextId("media", "id")), "patient", patient,
                        "item", p[3], "file", fileName(new String(body, StandardCharsets.ISO_8859_1)), "created", now());
                m.setTextContent(Base64.getEncoder().encodeToString(part(body)));
                return m.getAttribute("id");
            }
        }
        return null;
    }

    /** The patient's enrolment in a standard dataset, made from the standard's defaults when asked. */
    private static Element enrol(Hospital h, String patient, Element std, boolean make) {
        for (Element e : Hospital.children(std, "enrol", false))
            if (e.getAttribute("patient").equals(patient))
                return e;
        return make ? h.add(std, "enrol", "patient", patient, "enabled", "true", "reminder", "false",
                "interval", std.getAttribute("interval")) : null;
    }

    /** The patient's recorded datasets of a standard, newest first, deleted ones when asked. */
    private static List<Element> actuals(Hospital h, String patient, String standard, boolean deleted) {
        List<Element> out = new ArrayList<>();
        for (Element a : h.all("actual"))
            if (a.getAttribute("patient").equals(patient) && a.getAttribute("standard").equals(standard)
                    && (deleted || !"true".equals(a.getAttribute("deleted"))))
                out.add(0, a);
        out.sort((a, b) -> b.getAttribute("time").compareTo(a.getAttribute("time")));
        return out;
    }

    private static Element item(Hospital h, String standard, String id) {
        Element std = h.find("standard", "id", standard);
        if (std != null)
            for (Element item : Hospital.children(std, "item", false))
                if (item.getAttribute("id").equals(id))
                    return item;
        return null;
    }

    private static Map<String, Object> standard(Element std, Element enrol) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("StandardId", std.getAttribute("id"));
        m.put("Name", std.getAttribute("name"));
        m.put("NameTranslated", std.getAttribute("name"));
        m.put("Timing", std.getAttribute("timing"));
        m.put("Interval", Integer.parseInt((enrol != null ? enrol : std).getAttribute("interval")));
        m.put("Reminder", enrol != null && Boolean.parseBoolean(enrol.getAttribute("reminder")));
        m.put("IsEnabled", enrol != null && Boolean.parseBoolean(enrol.getAttribute("enabled")));
        m.put("IsPublished", true);
        m.put("HelpLink", std.getAttribute("helpLink"));
        m.put("Type", std.getAttribute("type"));
        return m;
    }

    /** One line of the patient's dataset list: the schedule, the entries and whether it is overdue. */
    private static Map<String, Object> patientDataset(Hospital h, String patient, Element std) throws Exception {
        Element e = enrol(h, patient, std, false);
        Map<String, Object> m = standard(std, e);
        List<Element> records = actuals(h, patient, std.getAttribute("id"), false);
        String last = records.isEmpty() ? null : records.get(0).getAttribute("time");
        long due = last == null ? 0 : format().parse(last).getTime() + 60_000L * (Integer) m.get("Interval");
        m.put("EnrollId", patient + "-" + std.getAttribute("id"));
        m.put("IsEnabledByDefault", Boolean.parseBoolean(std.getAttribute("enabledByDefault")));
        m.put("EntriesCount", records.size());
        m.put("LastEntryUTC", last);
        m.put("ExpirationTime", due == 0 ? null : format().format(new Date(due)));
        m.put("IsExpired", (Boolean) m.get("Reminder") && due < System.currentTimeMillis());
        return m;
    }

    /**
     * A standard dataset's structure, with a recorded dataset's values when one is given (a recorded
     * integer value that no sub holds is the id of its item's chosen option, by which its row asks
     * for its sub-item again and keeps the value).
     */
    private static Map<String, Object> dataset(Hospital h, Element std, Element actual) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, String> values = new LinkedHashMap<>();
        if (actual != null) {
            for (Element v : Hospital.children(actual, "value", false))
                values.put(v.getAttribute("item"), v.getAttribute("value"));
            for (Element media : Hospital.children(h.section("vitals"), "media", false))
                if (media.getAttribute("actual").equals(actual.getAttribute("id")))
                    values.merge(media.getAttribute("item"), media.getAttribute("id") + ":" + media.getAttribute("file"), (a, b) -> a + "|" + b);
            m.put("ActualId", actual.getAttribute("id"));
            m.put("DateTimeClinicalUTC", actual.getAttribute("time"));
            m.put("IsDeleted", "true".equals(actual.getAttribute("deleted")));
            m.put("CreatedBy", user(h, actual.getAttribute("user"), actual.getAttribute("time")));
        }
        m.put("IsLocked", false);
        m.put("StandardId", std.getAttribute("id"));
        m.put("Name", std.getAttribute("name"));
        m.put("NameTranslated", std.getAttribute("name"));
        m.put("Type", std.getAttribute("type"));
        m.put("IsPublished", true);
        m.put("HelpLink", std.getAttribute("helpLink"));
        if (!std.getAttribute("ocrDevice").isEmpty())
            m.put("OcrDeviceId", Integer.parseInt(std.getAttribute("ocrDevice")));
        List<Object> items = new ArrayList<>();
        for (Element item : Hospital.children(std, "item", false)) {
            Map<String, Object> i = new LinkedHashMap<>();
            for (String[] a : new String[][] {{"Id", "id"}, {"Name", "id"}, {"Label", "label"}, {"LabelTranslated", "label"},
                    {"Unit", "unit"}, {"Type", "type"}, {"Description", "description"}, {"Index", "index"},
                    {"DefaultValueType", "defaultType"}, {"ValidationKey", "validationKey"},
                    {"ConditionalItemId", "conditionalItem"}, {"ConditionalSubItemId", "conditionalSubItem"}})
                i.put(a[0], item.getAttribute(a[1]));
            i.put("Value", values.getOrDefault(item.getAttribute("id"), actual == null ? item.getAttribute("default") : ""));
            i.put("Required", Boolean.parseBoolean(item.getAttribute("required")));
            if (!item.getAttribute("min").isEmpty())
                i.put("Min", Double.parseDouble(item.getAttribute("min")));
            if (!item.getAttribute("max").isEmpty())
                i.put("Max", Double.parseDouble(item.getAttribute("max")));
            i.put("IsUsedForScore", Boolean.parseBoolean(item.getAttribute("score")));
            if (!item.getAttribute("ocrParameter").isEmpty())
                i.put("OcrParameterId", Integer.parseInt(item.getAttribute("ocrParameter")));
            List<Object> subs = new ArrayList<>();
            for (Element sub : Hospital.children(item, "sub", false))
                subs.add(sub(sub, chosen(sub, String.valueOf(i.get("Value")))));
            if (actual != null && subs.isEmpty() && item.getAttribute("type").equals("INTEGER") && !i.get("Value").equals(""))
                subs.add(option((String) i.get("Value"), true, "", ""));
            i.put("SubItems", subs);
            items.add(i);
        }
        m.put("Items", items);
        if (actual != null && "SCORE".equalsIgnoreCase(std.getAttribute("type"))) {
            Map<String, Object> score = score(std, values);
            m.put("ScoreResult", score.get("CalculatedValue"));
            m.put("ScoreDescription", score.get("Description"));
            m.put("ScoreColorCode", score.get("ColorCode"));
        }
        return m;
    }

    /**
     * The score of the values given by item id: a list item counts its chosen sub-item's value, a
     * numeric item the points of the first band its value falls under; the standard's range names it.
     */
    private static Map<String, Object> score(Element std, Map<?, ?> values) {
        double total = 0;
        for (Element item : Hospital.children(std, "item", false)) {
            Object v = values.get(item.getAttribute("id"));
            if (v == null || !Boolean.parseBoolean(item.getAttribute("score")))
                continue;
            String value = String.valueOf(v);
            for (Element sub : Hospital.children(item, "sub", false))
                if (chosen(sub, value))
                    value = sub.getAttribute("value");
            double number = Double.parseDouble(value);
            List<Element> bands = Hospital.children(item, "band", false);
            double points = bands.isEmpty() ? number : 0;
            for (Element band : bands)
                if (number <= Double.parseDouble(band.getAttribute("upTo"))) {
                    points = Double.parseDouble(band.getAttribute("points"));
                    break;
                }
            total += points;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CalculatedValue", total);
        for (Element range : Hospital.children(std, "range", false))
            if (total <= Double.parseDouble(range.getAttribute("upTo"))) {
                m.put("Description", range.getAttribute("description"));
                m.put("ColorCode", range.getAttribute("color"));
                break;
            }
        return m;
    }

    private static Map<String, Object> shortActual(Hospital h, Element a) {
        Element std = h.find("standard", "id", a.getAttribute("standard"));
        Map<String, Object> full = dataset(h, std, a);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new String[] {"ActualId", "StandardId", "DateTimeClinicalUTC", "Name", "NameTranslated", "Type",
                "IsDeleted", "IsLocked", "CreatedBy", "ScoreResult", "ScoreDescription", "ScoreColorCode"})
            m.put(key, full.get(key));
        m.put("PatientId", a.getAttribute("patient"));
        if (!a.getAttribute("edited").isEmpty())
            m.put("EditedBy", user(h, a.getAttribute("editor"), a.getAttribute("edited")));
        if ("true".equals(a.getAttribute("deleted"))) {
            m.put("DeletedBy", user(h, a.getAttribute("deleter"), a.getAttribute("deletedAt")));
            m.put("DeletionReason", a.getAttribute("reason"));
        }
        List<Object> items = new ArrayList<>();
        for (Object o : (List<?>) full.get("Items")) {
            Map<?, ?> item = (Map<?, ?>) o;
            Map<String, Object> i = new LinkedHashMap<>();
            for (String key : new String[] {"Id", "Index", "Label", "LabelTranslated", "Unit", "Type", "Description", "Value"})
                i.put(key, item.get(key));
            for (Object s : (List<?>) item.get("SubItems"))
                if (Boolean.TRUE.equals(((Map<?, ?>) s).get("Checked"))) {
                    i.put("SelectedSubItemId", ((Map<?, ?>) s).get("Id"));
                    i.put("SelectedSubItemValue", ((Map<?, ?>) s).get("Value"));
                    i.put("SelectedSubItemLabel", ((Map<?, ?>) s).get("Label"));
                    i.put("SelectedSubItemColorCode", ((Map<?, ?>) s).get("ColorCode"));
                }
            items.add(i);
        }
        m.put("Items", items);
        return m;
    }

    /** Whether the value names the sub-item: its id, its value or its label (as the app's list shows it). */
    private static boolean chosen(Element sub, String value) {
        return value.equals(sub.getAttribute("id")) || value.equals(sub.getAttribute("value")) || value.equals(sub.getAttribute("label"));
    }

    /** A value's option that no sub holds: its id, whether it is chosen, its label and the value. */
    private static Map<String, Object> option(String id, boolean checked, String label, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", id);
        m.put("Checked", checked);
        m.put("Label", label);
        m.put("Value", value);
        return m;
    }

    private static Map<String, Object> sub(Element sub, boolean checked) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", sub.getAttribute("id"));
        m.put("Code", sub.getAttribute("id"));
        m.put("Index", sub.getAttribute("index"));
        m.put("Checked", checked);
        m.put("Label", sub.getAttribute("label"));
        m.put("LabelTranslated", sub.getAttribute("label"));
        m.put("Value", sub.getAttribute("value"));
        m.put("ColorCode", sub.getAttribute("color"));
        return m;
    }

    private static Map<String, Object> media(Element media) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", media.getAttribute("id"));
        m.put("ItemId", media.getAttribute("item"));
        m.put("CreationDate", media.getAttribute("created"));
        m.put("FileName", media.getAttribute("file"));
        m.put("HasThumbnail", false);
        return m;
    }

    private static Map<String, Object> user(Hospital h, String id, String when) {
        Element u = h.find("user", "id", id);
        Map<String, Object> m = new LinkedHashMap<>();
        String[] names = u == null ? new String[] {"", id} : u.getAttribute("displayName").split(" ", 2);
        m.put("Firstname", names[0]);
        m.put("Lastname", names.length > 1 ? names[1] : "");
        m.put("Abbrev", u == null ? id : u.getAttribute("abbrev"));
        m.put("ActionDate", when);
        return m;
    }

    /** Tells the apps of other users than the one who made it of a change to the recorded datasets. */
    private static void push(HospitalServer server, String user, String command, String body) {
        server.push(session -> session.userId() != null && !session.userId().equals(user), "VitalsManager", "VITALSMOBILE", command, body);
    }

    /** A recorded dataset as the pushes name it: the patient, the standard and the record. */
    private static String record(Element a) {
        return Xml.tag("PatientID", a, "patient") + Xml.tag("Name", a, "standard") + Xml.tag("ad_ID", a, "id");
    }

    /** The bytes of a multipart upload's one part. */
    private static byte[] part(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.indexOf("\r\n--", start);
        return java.util.Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    /** The file name of a multipart upload's part. */
    private static String fileName(String multipart) {
        int at = multipart.indexOf("filename=\"");
        return at < 0 ? "" : multipart.substring(at + 10, multipart.indexOf('"', at + 10));
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String now() {
        return format().format(new Date());
    }
}
