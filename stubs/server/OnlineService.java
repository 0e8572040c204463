/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The online web service.
 */
package server;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

/**
 * The ONLINEMOBILE web service (under the {@code <api module="ONLINEMOBILE">} path, then
 * {@code /api/{version}/...}): a patient's pages and their widgets, the patient's values as rows,
 * device events, laboratory and microbiology results with a specimen's details, a value's validation
 * history and its unformatted value; all from the data file's {@code <online>} section, where times
 * are minutes before the server's start.
 */
public final class OnlineService {

    /** The minute at which the server started: the section's times count back from it, so a value keeps its time while the app shows it. */
    private static long startMinute;

    private OnlineService() {
    }

    static void register(HospitalServer server) {
        startMinute = System.currentTimeMillis() / 60_000L;
        Hospital h = server.hospital();
        Element api = h.find("api", "module", "ONLINEMOBILE");
        String root = api.getAttribute("path") + "/api/" + api.getAttribute("version") + "/";
        server.http(root, exchange -> {
            if (!Http.authorized(exchange, h))
                return;
            String[] path = exchange.getRequestURI().getPath().substring(root.length()).split("/+");
            Element online = h.section("online");
            Object answer = answer(h, online, exchange, path);
            if (answer == null)
                Http.send(exchange, 404, "text/plain", ("not found: " + String.join("/", path)).getBytes());
            else
                Http.json(exchange, 200, answer);
        });
    }

    private static Object answer(Hospital h, Element online, HttpExchange exchange, String[] path) throws IOException {
        String what = path.length > 1 ? path[1] : "";
        if (path[0].equals("validation") && what.equals("history") && path.length > 2)
            return history(online, path[2], body(exchange));
        if (!path[0].equals("online"))
            return null;
        switch (what) {
            case "patientPages":
                if (path.length < 3 || h.find("patient", "id", path[2]) == null)
                    return null;
                List<Object> pages = new ArrayList<>();
                for (Element page : Hospital.children(online, "page", false))
                    pages.add(page(page, false));
                return pages;
            case "pages":
            case "pagesFull": {
                Element page = path.length > 2 ? child(online, "page", "id", path[2]) : null;
                if (page == null)
                    return null;
                return what.equals("pagesFull") ? page(page, true) : page(page, true).get("widgets");
            }
            case "patientDataAsRows":
                return rows(online, body(exchange));
            case "patientDeviceEvents": {
                Map<String, String> query = Http.query(exchange);
                List<Object> events = new ArrayList<>();
                for (Element e : of(online, "deviceEvent", path.length > 2 ? path[2] : "", query.get("fromDate"),
                        query.get("toDate"))) {
                    Map<String, Object> event = new LinkedHashMap<>();
                    event.put("eventID", e.getAttribute("id"));
                    event.put("dateTimeClinical", utc(time(e)));
                    event.put("deviceTypeID", Long.valueOf(e.getAttribute("deviceType")));
                    event.put("deviceTypeDescription", e.getAttribute("deviceName"));
                    event.put("code", e.getAttribute("code"));
                    event.put("description", e.getAttribute("description"));
                    event.put("isEndEvent", Boolean.parseBoolean(e.getAttribute("end")));
                    event.put("eventTypeCode", Long.valueOf(e.getAttribute("level")));
                    events.add(event);
                }
                return events;
            }
            case "patientLabAsRows":
                return lab(online, body(exchange));
            case "patientMicroAsRows":
                return micro(online, body(exchange));
            case "patientMicroDetails":
                return microDetails(online, body(exchange));
            case "unformattedValue": {
                Map<String, Object> rq = body(exchange);
                Element value = value(online, path.length > 2 ? path[2] : "", rq);
                return value == null ? null : value.getAttribute("value");
            }
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        return (Map<String, Object>) Json.parse(Http.body(exchange));
    }

    /** A page as PageDTO; its widgets' texts are their JSON configurations. */
    private static Map<String, Object> page(Element page, boolean widgets) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Long.valueOf(page.getAttribute("id")));
        out.put("name", page.getAttribute("name"));
        out.put("abbrev", page.getAttribute("abbrev"));
        out.put("index", Long.valueOf(page.getAttribute("index")));
        out.put("isAvailableForMobileClient", !"false".equals(page.getAttribute("mobile")));
        List<Object> list = new ArrayList<>();
        for (Element w : Hospital.children(page, "widget", false)) {
            Map<String, Object> widget = new LinkedHashMap<>();
            widget.put("id", Long.valueOf(w.getAttribute("id")));
            widget.put("name", w.getAttribute("name"));
            widget.put("title", w.getAttribute("name"));
            widget.put("widgetType", Long.valueOf(w.getAttribute("type")));
            widget.put("pageID", out.get("id"));
            widget.put("isAvailableForMobileClient", true);
            widget.put("config", w.getTextContent().trim());
            list.add(widget);
        }
        if (widgets)
            out.put("widgets", list);
        return out;
    }

    /** PatientDataAsRowDTO: one row a parameter asked for, with the values of its data source in the interval. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> rows(Element online, Map<String, Object> rq) {
        String patient = String.valueOf(rq.get("patientID"));
        String source = String.valueOf(rq.get("dataSource"));
        List<Object> rows = new ArrayList<>();
        List<Object> queried = new ArrayList<>();
        for (Object o : (List<Object>) rq.get("parameters")) {
            Map<String, Object> p = (Map<String, Object>) o;
            Element parameter = child(online, "parameter", "id", String.valueOf(p.get("parameterID")));
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("parameterID", p.get("parameterID"));
            header.put("unitID", p.get("unitID"));
            header.put("actualDeviceID", p.get("actualDeviceID"));
            header.put("actualDeviceChannel", p.get("actualDeviceChannel"));
            header.put("driverID", p.get("driverID"));
            header.put("queryId", p.get("queryID"));
            header.put("dataSource", rq.get("dataSource"));
            header.put("parameterName", parameter == null ? "" : parameter.getAttribute("name"));
            header.put("unitName", parameter == null ? "" : parameter.getAttribute("unitName"));
            List<Object> data = new ArrayList<>();
            for (Element v : of(online, "value", patient, (String) rq.get("fromDate"), (String) rq.get("toDate"))) {
                if (!v.getAttribute("parameter").equals(String.valueOf(p.get("parameterID")))
                        || !v.getAttribute("source").equals(source))
                    continue;
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("value", rounded(v.getAttribute("value"), p.get("maxDecimals")));
                point.put("clTmUTC", utc(time(v)));
                point.put("clTmUTCMs", time(v));
                point.put("alarm", Boolean.parseBoolean(v.getAttribute("alarm")));
                point.put("edit", false);
                data.add(point);
            }
            rows.add(Map.of("header", header, "data", data));
            queried.add(Map.of("parameterID", p.get("parameterID"), "unitID", p.get("unitID")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("patientID", rq.get("patientID"));
        out.put("rows", rows);
        out.put("queried", queried);
        return out;
    }

    /** PatientLabDataDTO: a row a laboratory parameter asked for, with its results in the interval. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lab(Element online, Map<String, Object> rq) {
        String patient = String.valueOf(rq.get("patientID"));
        List<Object> rows = new ArrayList<>();
        long index = 0;
        for (Object o : (List<Object>) rq.get("parameters")) {
            Map<String, Object> p = (Map<String, Object>) o;
            Element parameter = child(online, "parameter", "id", String.valueOf(p.get("parameterID")));
            if (parameter == null)
                continue;
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("index", index++);
            header.put("parameterID", p.get("parameterID"));
            header.put("unitID", p.get("unitID"));
            header.put("queryID", p.get("queryID"));
            header.put("parameterName", parameter.getAttribute("name"));
            header.put("unitName", parameter.getAttribute("unitName"));
            header.put("range", parameter.getAttribute("range"));
            List<Object> data = new ArrayList<>();
            for (Element v : of(online, "lab", patient, (String) rq.get("fromDate"), (String) rq.get("toDate"))) {
                if (!v.getAttribute("parameter").equals(parameter.getAttribute("id")))
                    continue;
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("value", v.getAttribute("value"));
                point.put("clTmUTC", utc(time(v)));
                point.put("clTmUTCMs", time(v));
                point.put("aqTmUTC", utc(time(v)));
                point.put("aqTmUTCMs", time(v));
                point.put("alarm", Boolean.parseBoolean(v.getAttribute("alarm")));
                data.add(point);
            }
            rows.add(Map.of("header", header, "data", data, "dataCount", (long) data.size()));
        }
        return Map.of("patientID", rq.get("patientID"), "rows", rows);
    }

    /** PatientMicroDataDTO: a row a specimen kind, with the patient's specimens of that kind in the interval. */
    private static Map<String, Object> micro(Element online, Map<String, Object> rq) {
        Map<String, List<Object>> byCode = new LinkedHashMap<>();
        Map<String, Element> first = new LinkedHashMap<>();
        for (Element s : of(online, "specimen", String.valueOf(rq.get("patientID")), (String) rq.get("fromDate"),
                (String) rq.get("toDate"))) {
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("dshID", Long.valueOf(s.getAttribute("dsh")));
            point.put("specimenID", s.getAttribute("id"));
            point.put("value", s.getAttribute("text"));
            point.put("clTmUTC", utc(time(s)));
            point.put("clTmUTCMs", time(s));
            point.put("isGermFound", Boolean.parseBoolean(s.getAttribute("germ")));
            point.put("atLeastOneResultIsDefinitive", Boolean.parseBoolean(s.getAttribute("definitive")));
            byCode.computeIfAbsent(s.getAttribute("code"), k -> new ArrayList<>()).add(point);
            first.putIfAbsent(s.getAttribute("code"), s);
        }
        List<Object> rows = new ArrayList<>();
        long index = 0;
        for (Map.Entry<String, List<Object>> e : byCode.entrySet()) {
            Map<String, Object> header = Map.of("index", index++, "id", e.getKey(), "code", e.getKey(),
                    "text", first.get(e.getKey()).getAttribute("text"));
            rows.add(Map.of("header", header, "data", e.getValue(), "dataCount", (long) e.getValue().size()));
        }
        return Map.of("patientID", rq.get("patientID"), "rows", rows);
    }

    /** PatientMicroDetailsDTO: the specimen of that patient and dshId, with its exams and their results. */
    private static Map<String, Object> microDetails(Element online, Map<String, Object> rq) {
        Element s = null;
        for (Element e : Hospital.children(online, "specimen", false))
            if (e.getAttribute("patient").equals(String.valueOf(rq.get("patientID")))
                    && e.getAttribute("dsh").equals(String.valueOf(rq.get("dshId"))))
                s = e;
        if (s == null)
            return null;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("id", s.getAttribute("dsh"));
        header.put("specimenId", s.getAttribute("id"));
        header.put("text", s.getAttribute("text"));
        header.put("code", s.getAttribute("code"));
        header.put("collectionDateUTC", utc(time(s)));
        header.put("index", 0L);
        List<Object> exams = new ArrayList<>();
        for (Element x : Hospital.children(s, "exam", false)) {
            List<Object> results = new ArrayList<>();
            for (Element r : Hospital.children(x, "result", false)) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("code", r.getAttribute("code"));
                result.put("text", r.getAttribute("text"));
                result.put("value", r.getAttribute("value"));
                result.put("resultStatus", r.getAttribute("status"));
                result.put("abgs", List.of());
                results.add(result);
            }
            Map<String, Object> exam = new LinkedHashMap<>();
            exam.put("examId", x.getAttribute("id"));
            exam.put("code", x.getAttribute("code"));
            exam.put("text", x.getAttribute("text"));
            exam.put("observationDateUtc", utc(time(s)));
            exam.put("dshID", Long.valueOf(s.getAttribute("dsh")));
            exam.put("results", results);
            exams.add(exam);
        }
        Map<String, Object> specimen = Map.of("header", header, "exams", exams, "examsCount", (long) exams.size());
        return Map.of("id", s.getAttribute("dsh"), "patientID", rq.get("patientID"), "specimen", specimen);
    }

    /** ValidationHistoryDataItemDTO[]: the history of the patient's value named by the request's key and clinical time, newest last. */
    private static Object history(Element online, String patient, Map<String, Object> rq) {
        Element value = value(online, patient, rq);
        if (value == null)
            return null;
        List<Object> out = new ArrayList<>();
        for (Element v : Hospital.children(value, "validation", false)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("patientId", Long.valueOf(patient));
            item.put("parameterID", Long.valueOf(value.getAttribute("parameter")));
            item.put("dateTimeClinicalUTC", utc(time(value)));
            item.put("value", v.getAttribute("value"));
            item.put("originalValue", value.getAttribute("value"));
            item.put("validationNote", v.getAttribute("note"));
            item.put("userName", v.getAttribute("user"));
            item.put("validationUser", v.getAttribute("user"));
            item.put("validationDateTime", utc(time(v)));
            item.put("dateInsertedInHistory", utc(time(v)));
            out.add(item);
        }
        return out;
    }

    /**
     * The patient's value that a KeyForData and a clinical time (to the second) name, or null; the key
     * names no data source, so a validated value comes before a raw one of the same time.
     */
    @SuppressWarnings("unchecked")
    private static Element value(Element online, String patient, Map<String, Object> rq) {
        Map<String, Object> key = (Map<String, Object>) rq.get("keyForData");
        String when = String.valueOf(rq.get("dateTimeClinicalUTC"));
        Element found = null;
        for (Element v : Hospital.children(online, "value", false))
            if (v.getAttribute("patient").equals(patient) && key != null
                    && v.getAttribute("parameter").equals(String.valueOf(key.get("parameterID")))
                    && when.startsWith(utc(time(v)).substring(0, 19))
                    && (found == null || v.getAttribute("source").equals("1")))
                found = v;
        return found;
    }

    /** The section's elements of that name for the patient whose time lies in the interval (when given). */
    private static List<Element> of(Element online, String tag, String patient, String from, String to) {
        List<Element> out = new ArrayList<>();
        for (Element e : Hospital.children(online, tag, false)) {
            long t = time(e);
            if (e.getAttribute("patient").equals(patient) && (from == null || t >= parse(from))
                    && (to == null || t <= parse(to)))
                out.add(e);
        }
        return out;
    }

    private static Element child(Element parent, String tag, String attribute, String value) {
        for (Element e : Hospital.children(parent, tag, false))
            if (e.getAttribute(attribute).equals(value))
                return e;
        return null;
    }

    /** The element's time: its {@code ago} minutes before the server's start, to the whole minute. */
    private static long time(Element e) {
        return (startMinute - Long.parseLong(e.getAttribute("ago"))) * 60_000L;
    }

    private static String utc(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private static long parse(String utc) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(utc).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("not a UTC time: " + utc);
        }
    }

    /** A numeric value shown with the parameter's decimals (when it has any); other values as they are. */
    private static String rounded(String value, Object decimals) {
        if (!(decimals instanceof Number) || !value.matches("-?\\d+(\\.\\d+)?"))
            return value;
        return new BigDecimal(value).setScale(((Number) decimals).intValue(), RoundingMode.HALF_UP).toPlainString();
    }
}
