/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The diary's web service.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

/**
 * The diary of each patient (the data file's {@code <diary>}): snapshots, filtered note pages, notes
 * added, edited, marked relevant and deleted with their history, categories, subjects, templates and
 * phrases, and the notes' media. Each change of a note or of the configuration is pushed to the other
 * connected apps as the DiaryNote*_RQ and DiaryConfigurationChange_RQ messages.
 */
public final class DiaryService {

    /** The filter's end date is the midnight that opens its last day; the day's notes pass up to the next one. */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HospitalServer server;
    private final Hospital h;
    private final Element diary;
    /** Snapshot id to patient id. */
    private final Map<String, String> snapshots = new HashMap<>();

    private DiaryService(HospitalServer server) {
        this.server = server;
        this.h = server.hospital();
        this.diary = this.h.section("diary");
    }

    static void register(HospitalServer server) {
        DiaryService d = new DiaryService(server);
        server.http("/api/diary/", exchange -> {
            if (Http.authorized(exchange, d.h))
                d.serve(exchange);
        });
        server.command("diaryconfig", args -> d.push(null, "DiaryConfigurationChange_RQ", ""));
    }

    private void serve(HttpExchange x) throws java.io.IOException {
        String[] p = Http.path(x);
        String method = x.getRequestMethod();
        Map<String, String> query = Http.query(x);
        String what = String.join("/", List.of(p).subList(2, p.length));
        if (what.equals("note/delete/reasons")) {
            List<String> reasons = new ArrayList<>();
            for (Element r : Hospital.children(this.diary, "reason", false))
                reasons.add(r.getTextContent().trim());
            Http.json(x, 200, Map.of("Reasons", reasons));
            return;
        }
        if (what.equals("template") || what.endsWith("/phrase")) {
            config(x, what, query.get("patientID"), body(x));
            return;
        }
        String patient = p[2];
        if (this.h.find("patient", "id", patient) == null) {
            Http.json(x, 404, Map.of("Message", "Unknown patient " + patient));
            return;
        }
        String action = p.length > 3 ? p[3] : "";
        if (action.equals("view") && method.equals("POST")) {
            String snapshot = UUID.randomUUID().toString();
            this.snapshots.put(snapshot, patient);
            Http.json(x, 200, metadata(patient, snapshot));
        } else if (action.equals("view") || action.equals("notes")) {
            String snapshot = p.length > 4 ? p[4] : "";
            if (!patient.equals(this.snapshots.get(snapshot)))
                Http.json(x, 410, Map.of("Message", "Snapshot expired"));
            else if (action.equals("view"))
                Http.json(x, 200, metadata(patient, snapshot));
            else
                Http.json(x, 200, notes(patient, snapshot, body(x)));
        } else if (action.equals("config")) {
            Http.json(x, 200, config());
        } else if (action.equals("media")) {
            media(x, patient, p);
        } else if (action.equals("note")) {
            note(x, patient, p.length > 4 ? p[4] : "", p.length > 5 ? p[5] : null);
        } else {
            Http.json(x, 404, Map.of("Message", "No such service"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange x) throws java.io.IOException {
        String text = Http.body(x).trim();
        return text.isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(text);
    }

    /** A note's add, edit, relevance, deletion or history. */
    private void note(HttpExchange x, String patient, String action, String id) throws java.io.IOException {
        if (action.equals("history")) {
            Element note = find(patient, id);
            if (note == null) {
                Http.json(x, 404, Map.of("Message", "Unknown note " + id));
                return;
            }
            Map<String, Object> history = new LinkedHashMap<>();
            history.put("ID", Long.valueOf(id));
            history.put("CreationTimestamp", num(note, "created"));
            history.put("Status", num(note, "status"));
            history.put("DeletedInfo", deleted(note));
            List<Object> versions = new ArrayList<>();
            versions.add(version(note));
            for (Element v : Hospital.children(note, "version", false))
                versions.add(version(v));
            history.put("Versions", versions);
            Http.json(x, 200, history);
            return;
        }
        Map<String, Object> in = body(x);
        Element user = this.h.find("user", "id", x.getRequestHeaders().getFirst("ums-user-id"));
        String text = in.get("Text") == null ? null : in.get("Text").toString();
        Element note;
        String push;
        if (action.equals("add")) {
            if (user == null || text == null || text.isBlank()) {
                Http.json(x, 400, Map.of("Message", user == null ? "No user logged in" : "The note has no text"));
                return;
            }
            note = this.h.add(this.diary, "note", "id", String.valueOf(this.h.nextId("note", "id")),
                    "patient", patient, "author", user.getAttribute("id"),
                    "created", id(in.get("CreationTimestamp"), String.valueOf(System.currentTimeMillis())), "relevant", "false");
            write(note, in);
            push = "DiaryNoteAdded_RQ";
        } else {
            note = find(patient, in.get("ID") == null ? null : in.get("ID").toString());
            if (note == null || "4".equals(note.getAttribute("status"))) {
                Http.json(x, 404, Map.of("Message", "Unknown note " + in.get("ID")));
                return;
            }
            if (action.equals("edit")) {
                if (text == null || text.isBlank()) {
                    Http.json(x, 400, Map.of("Message", "The note has no text"));
                    return;
                }
                Element old = (Element) note.cloneNode(false);
                this.h.document.renameNode(old, null, "version");
                for (Element m : Hospital.children(note, "media", false))
                    old.appendChild(m.cloneNode(false));
                note.insertBefore(old, note.getFirstChild());
                write(note, in);
                // A time picked in the editor comes as the note's creation time, the stored clinical
                // time with it: the note moves to the pick, as an added note is placed.
                String created = id(in.get("CreationTimestamp"), note.getAttribute("created"));
                if (!created.equals(note.getAttribute("created")))
                    note.setAttribute("clinical", created);
                note.setAttribute("created", created);
                note.setAttribute("author", user == null ? note.getAttribute("author") : user.getAttribute("id"));
                note.setAttribute("edited", String.valueOf(System.currentTimeMillis()));
                push = "DiaryNoteEdited_RQ";
            } else if (action.equals("relevant")) {
                note.setAttribute("relevant", String.valueOf(Boolean.TRUE.equals(in.get("Relevant"))));
                push = "DiaryNoteRelevantUpdate_RQ";
            } else if (action.equals("delete")) {
                Object reason = in.get("Reason");
                // A draft goes without a reason, as the app lets it.
                if ((reason == null || reason.toString().isBlank()) && !"1".equals(note.getAttribute("status"))) {
                    Http.json(x, 400, Map.of("Message", "A deletion needs a reason"));
                    return;
                }
                note.setAttribute("status", "4");
                note.setAttribute("reason", reason == null ? "" : reason.toString());
                note.setAttribute("deletedBy", user == null ? "" : user.getAttribute("id"));
                note.setAttribute("deleted", String.valueOf(System.currentTimeMillis()));
                push = "DiaryNoteDeleted_RQ";
            } else {
                Http.json(x, 404, Map.of("Message", "No such service"));
                return;
            }
        }
        Http.json(x, 200, dto(note));
        push(x.getRequestHeaders().getFirst("ums-client-id"), push, "<NoteInfo>" + Xml.tag("ID", note, "id")
                + Xml.tag("PatientID", patient) + Xml.tag("Status", note, "status")
                + Xml.tag("Relevant", note, "relevant") + Xml.tag("ClinicalTS", note, "clinical") + "</NoteInfo>");
    }

    /** Sets a note's fields from the note the app sent. */
    @SuppressWarnings("unchecked")
    private void write(Element note, Map<String, Object> in) {
        note.setAttribute("text", String.valueOf(in.get("Text")));
        note.setAttribute("status", id(in.get("Status"), "3"));
        note.setAttribute("signature", in.get("Signature") == null ? "" : in.get("Signature").toString());
        note.setAttribute("link", in.get("Link") == null ? "" : in.get("Link").toString());
        note.setAttribute("type", id(in.get("Type"), "0"));
        Object clinical = in.get("ClinicalTimestamp") != null ? in.get("ClinicalTimestamp") : in.get("CreationTimestamp");
        note.setAttribute("clinical", id(clinical, String.valueOf(System.currentTimeMillis())));
        Map<String, Object> category = (Map<String, Object>) in.get("Category");
        note.setAttribute("category", category == null ? "" : id(category.get("id"), ""));
        Map<String, Object> subject = (Map<String, Object>) in.get("Subject");
        note.setAttribute("subject", subject == null ? "" : id(subject.get("ID"), ""));
        note.setAttribute("subjectText", subject == null || subject.get("Text") == null ? "" : subject.get("Text").toString());
        List<String> tags = new ArrayList<>();
        if (in.get("Tags") instanceof List)
            for (Object t : (List<Object>) in.get("Tags"))
                tags.add(id(((Map<String, Object>) t).get("ID"), ""));
        note.setAttribute("tags", String.join(",", tags));
        for (Element m : Hospital.children(note, "media", false))
            note.removeChild(m);
        if (in.get("Media") instanceof List)
            for (Object m : (List<Object>) in.get("Media")) {
                Element media = attachment(String.valueOf(((Map<String, Object>) m).get("id")));
                if (media != null)
                    note.appendChild(media.cloneNode(false));
            }
    }

    /** A JSON number as the integer text it stands for, or the fallback. */
    private static String id(Object value, String fallback) {
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : fallback;
    }

    private static Long num(Element e, String attribute) {
        String v = e.getAttribute(attribute);
        return v.isEmpty() ? null : Long.valueOf(v);
    }

    private Element find(String patient, String id) {
        Element note = this.h.find("note", "id", id);
        return note != null && patient.equals(note.getAttribute("patient")) ? note : null;
    }

    /** A note as DiaryNoteDTO. */
    private Map<String, Object> dto(Element note) {
        Map<String, Object> out = version(note);
        out.put("ID", num(note, "id"));
        out.put("Relevant", Boolean.parseBoolean(note.getAttribute("relevant")));
        out.put("CreationTimestamp", num(note, "created"));
        out.put("DeletedInfo", deleted(note));
        out.put("IsReadOnly", false);
        return out;
    }

    /** The fields of a note or of one of its earlier versions, as DiaryNoteVersionDTO. */
    private Map<String, Object> version(Element note) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Text", note.getAttribute("text"));
        out.put("Signature", note.getAttribute("signature"));
        out.put("Status", num(note, "status"));
        out.put("Type", num(note, "type"));
        Element category = this.h.find("category", "id", note.getAttribute("category"));
        out.put("Category", category == null ? null : category(category));
        out.put("Author", author(note.getAttribute("author")));
        Element subject = this.h.find("subject", "id", note.getAttribute("subject"));
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("ID", num(note, "subject"));
        s.put("Text", subject != null ? subject.getAttribute("text") : note.getAttribute("subjectText"));
        out.put("Subject", s);
        out.put("Link", note.getAttribute("link"));
        List<Object> media = new ArrayList<>();
        for (Element m : Hospital.children(note, "media", false))
            media.add(media(m));
        out.put("Media", media);
        List<Object> tags = new ArrayList<>();
        for (String t : note.getAttribute("tags").split(","))
            if (this.h.find("tag", "id", t) != null)
                tags.add(tag(this.h.find("tag", "id", t)));
        out.put("Tags", tags);
        out.put("ClinicalTimestamp", num(note, "clinical"));
        // A version never edited was written when its note was created.
        out.put("EditedTimestamp", num(note, note.getAttribute("edited").isEmpty() ? "created" : "edited"));
        return out;
    }

    private Map<String, Object> deleted(Element note) {
        if (!"4".equals(note.getAttribute("status")))
            return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("DeletedTime", num(note, "deleted"));
        out.put("Reason", note.getAttribute("reason"));
        out.put("DeletedBy", author(note.getAttribute("deletedBy")));
        return out;
    }

    private Map<String, Object> author(String id) {
        Element u = this.h.find("user", "id", id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ID", id);
        out.put("Abbrev", u == null ? "?" : u.getAttribute("abbrev"));
        String[] names = u == null ? new String[] {""} : u.getAttribute("displayName").split(" ", 2);
        out.put("FirstName", names[0]);
        out.put("LastName", names.length > 1 ? names[1] : "");
        return out;
    }

    private static Map<String, Object> category(Element c) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", num(c, "id"));
        out.put("index", num(c, "index"));
        out.put("name", c.getAttribute("name"));
        out.put("color", c.getAttribute("color"));
        return out;
    }

    private static Map<String, Object> tag(Element t) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ID", num(t, "id"));
        out.put("Tag", t.getAttribute("tag"));
        out.put("Color", t.getAttribute("color"));
        out.put("Index", num(t, "index"));
        return out;
    }

    private static Map<String, Object> media(Element m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getAttribute("id"));
        out.put("name", m.getAttribute("name"));
        out.put("ext", m.getAttribute("ext"));
        out.put("type", num(m, "type"));
        return out;
    }

    /** The patient's notes, deleted ones included. */
    private List<Element> notesOf(String patient) {
        List<Element> out = new ArrayList<>();
        for (Element n : Hospital.children(this.diary, "note", false))
            if (patient.equals(n.getAttribute("patient")))
                out.add(n);
        return out;
    }

    /** DiaryMetadataDTO: what the patient's diary holds. */
    private Map<String, Object> metadata(String patient, String snapshot) {
        Map<String, Map<String, Object>> categories = new LinkedHashMap<>();
        Map<String, Object> authors = new LinkedHashMap<>();
        Map<String, Object> tags = new LinkedHashMap<>();
        int[] status = new int[5];
        int[] media = new int[4];
        int relevants = 0;
        long start = Long.MAX_VALUE;
        long end = 0;
        for (Element n : notesOf(patient)) {
            Element c = this.h.find("category", "id", n.getAttribute("category"));
            if (c != null)
                categories.put(c.getAttribute("id"), category(c));
            authors.put(n.getAttribute("author"), author(n.getAttribute("author")));
            for (String t : n.getAttribute("tags").split(","))
                if (this.h.find("tag", "id", t) != null)
                    tags.put(t, tag(this.h.find("tag", "id", t)));
            status[Math.min(4, Math.max(0, Integer.parseInt(n.getAttribute("status"))))]++;
            for (Element m : Hospital.children(n, "media", false))
                media[Math.min(3, Integer.parseInt(m.getAttribute("type")))]++;
            if (Boolean.parseBoolean(n.getAttribute("relevant")))
                relevants++;
            long clinical = Long.parseLong(n.getAttribute("clinical"));
            start = Math.min(start, clinical);
            end = Math.max(end, clinical);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("snapshot", snapshot);
        out.put("categories", new ArrayList<>(categories.values()));
        out.put("tags", new ArrayList<>(tags.values()));
        out.put("authors", new ArrayList<>(authors.values()));
        out.put("chapters", end == 0 ? List.of() : List.of(Map.of("Start", start, "End", end)));
        out.put("status", Map.of("Drafts", status[1], "NotValidated", status[2], "Validated", status[3],
                "Deleted", status[4]));
        out.put("media", Map.of("images", media[1], "audio", media[2], "pdf", media[3]));
        out.put("relevants", relevants);
        out.put("config", Map.of("entryTimeToleranceMin", num(this.diary, "toleranceMin"),
                "editLimitMin", num(this.diary, "editLimitMin"), "locked", false, "multiFilterEnabled", true));
        out.put("customNotesAnomaly", false);
        return out;
    }

    /** DiarySnapshotDTO: one page of the patient's notes that pass the filter and the search, newest first. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> notes(String patient, String snapshot, Map<String, Object> rq) {
        Map<String, Object> filter = rq.get("Filter") == null ? Map.of() : (Map<String, Object>) rq.get("Filter");
        Map<String, Object> search = rq.get("Search") == null ? Map.of() : (Map<String, Object>) rq.get("Search");
        String text = search.get("Text") == null ? "" : search.get("Text").toString().toLowerCase();
        List<Map<String, Object>> passed = new ArrayList<>();
        for (Element n : notesOf(patient)) {
            long clinical = Long.parseLong(n.getAttribute("clinical"));
            List<String> tags = List.of(n.getAttribute("tags").split(","));
            boolean deleted = "4".equals(n.getAttribute("status"));
            if (!in(filter, "categories", n.getAttribute("category")) || !in(filter, "authors", n.getAttribute("author"))
                    || (!in(filter, "status", n.getAttribute("status")) || deleted && !listed(filter, "status"))
                    || listed(filter, "tags") && tags.stream().noneMatch(t -> in(filter, "tags", t))
                    || Boolean.TRUE.equals(filter.get("relevantsOnly")) && !Boolean.parseBoolean(n.getAttribute("relevant"))
                    || filter.get("startDate") != null && clinical < ((Number) filter.get("startDate")).longValue()
                    || filter.get("endDate") != null && clinical >= ((Number) filter.get("endDate")).longValue() + DAY
                    || !n.getAttribute("text").toLowerCase().contains(text))
                continue;
            passed.add(dto(n));
        }
        passed.sort((a, b) -> Long.compare((Long) b.get("ClinicalTimestamp"), (Long) a.get("ClinicalTimestamp")));
        int page = rq.get("Page") == null ? 1 : ((Number) rq.get("Page")).intValue();
        int size = rq.get("PageSize") == null ? passed.size() : ((Number) rq.get("PageSize")).intValue();
        int from = Math.min(passed.size(), Math.max(0, (page - 1) * size));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("PatientID", null);
        out.put("Snapshot", snapshot);
        out.put("Total", passed.size());
        out.put("Notes", passed.subList(from, Math.min(passed.size(), from + size)));
        return out;
    }

    private static boolean listed(Map<String, Object> filter, String key) {
        return filter.get(key) instanceof List && !((List<?>) filter.get(key)).isEmpty();
    }

    /** Whether the value passes the filter's list of that key (an empty or absent list passes all). */
    private static boolean in(Map<String, Object> filter, String key, String value) {
        if (!listed(filter, key))
            return true;
        for (Object o : (List<?>) filter.get(key))
            if (String.valueOf(o instanceof Number ? (Object) ((Number) o).longValue() : o).equals(value))
                return true;
        return false;
    }

    /** DiaryConfigDTO: categories with their subjects, templates and phrases, and the tags. */
    private Map<String, Object> config() {
        List<Object> categories = new ArrayList<>();
        for (Element c : Hospital.children(this.diary, "category", false)) {
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("ID", num(c, "id"));
            category.put("Index", num(c, "index"));
            category.put("Name", c.getAttribute("name"));
            category.put("Color", c.getAttribute("color"));
            List<Object> subjects = new ArrayList<>();
            for (Element s : Hospital.children(c, "subject", false)) {
                Map<String, Object> subject = new LinkedHashMap<>();
                subject.put("ID", num(s, "id"));
                subject.put("Index", num(s, "index"));
                subject.put("Text", s.getAttribute("text"));
                subject.put("Template", s.getAttribute("template"));
                subject.put("Phrases", phrases(s, "SubjectID"));
                subjects.add(subject);
            }
            category.put("Subjects", subjects);
            category.put("Phrases", phrases(c, "CategoryID"));
            categories.add(category);
        }
        List<Object> tags = new ArrayList<>();
        for (Element t : Hospital.children(this.diary, "tag", false))
            tags.add(tag(t));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Signature", this.diary.getAttribute("signature"));
        out.put("ShowSignatureField", Boolean.parseBoolean(this.diary.getAttribute("showSignature")));
        out.put("DraftByDefault", Boolean.parseBoolean(this.diary.getAttribute("draftByDefault")));
        out.put("Categories", categories);
        out.put("Tags", tags);
        out.put("UploadLimitMB", num(this.diary, "uploadLimitMB"));
        return out;
    }

    private static List<Object> phrases(Element owner, String key) {
        List<Object> out = new ArrayList<>();
        for (Element p : Hospital.children(owner, "phrase", false))
            out.add(Map.of("ID", num(p, "id"), key, num(owner, "id"), "Text", p.getAttribute("text")));
        return out;
    }

    /** A subject's template, or a new phrase of a subject or of a category; the configuration changes. */
    private void config(HttpExchange x, String what, String patient, Map<String, Object> in) throws java.io.IOException {
        boolean template = what.equals("template");
        String key = template || what.startsWith("subject") ? "SubjectID" : "CategoryID";
        Element owner = this.h.find(key.equals("SubjectID") ? "subject" : "category", "id", id(in.get(key), null));
        Object text = in.get("Text");
        if (owner == null || text == null || text.toString().isBlank()) {
            Http.json(x, 400, Map.of("Message", owner == null ? "Unknown " + key : "The text is empty"));
            return;
        }
        if (template) {
            owner.setAttribute("template", text.toString());
            Http.json(x, 200, Map.of(key, num(owner, "id"), "Text", text));
        } else {
            Element phrase = this.h.add(owner, "phrase", "id", String.valueOf(this.h.nextId("phrase", "id")),
                    "text", text.toString());
            Http.json(x, 200, Map.of("ID", num(phrase, "id"), key, num(owner, "id"), "Text", text));
        }
        push(x.getRequestHeaders().getFirst("ums-client-id"), "DiaryConfigurationChange_RQ",
                Xml.tag("PatientID", patient));
    }

    /** Uploads (multipart, part "media") and downloads of a note's media and their thumbnails. */
    private void media(HttpExchange x, String patient, String[] p) throws java.io.IOException {
        if (x.getRequestMethod().equals("POST")) {
            byte[] body = Http.bytes(x);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = text.substring(0, text.indexOf("\r\n"));
            int head = text.indexOf("\r\n\r\n");
            int end = text.indexOf("\r\n" + boundary, head);
            String headers = text.substring(0, head);
            int f = headers.indexOf("filename=\"");
            String file = f < 0 ? "media" : headers.substring(f + 10, headers.indexOf('"', f + 10));
            if (head < 0 || end < 0 || end == head + 4) {
                Http.json(x, 400, Map.of("Message", "No media in the request"));
                return;
            }
            int dot = file.lastIndexOf('.');
            String ext = dot < 0 ? "" : file.substring(dot + 1).toLowerCase();
            String type = ext.matches("jpe?g|png|gif|bmp|webp") ? "1" : ext.matches("mp3|m4a|aac|wav|3gp|ogg") ? "2"
                    : "3";
            Element media = this.h.add(this.diary, "media", "id",
                    String.valueOf(this.h.nextId("media", "id")), "name", dot < 0 ? file : file.substring(0, dot),
                    "ext", ext, "type", type, "patient", patient, "data",
                    Base64.getEncoder().encodeToString(text.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1)));
            Http.json(x, 200, media(media));
            return;
        }
        Element media = attachment(p[p.length - 1]);
        if (media == null || !patient.equals(media.getAttribute("patient"))) {
            Http.json(x, 404, Map.of("Message", "Unknown media " + p[p.length - 1]));
            return;
        }
        Http.send(x, 200, "application/octet-stream", Base64.getDecoder().decode(media.getAttribute("data")));
    }

    /** Tells the connected apps, but the one that made the change (by its device id), what changed. */
    private void push(String except, String command, String body) {
        this.server.push(s -> except == null || !except.equals(s.deviceId), "DiaryManager", "DIARYMOBILE", command, body);
    }

    /** The diary's attachment of that id (the vitals' media are others), or null. */
    private Element attachment(String id) {
        for (Element m : Hospital.children(this.diary, "media", true))
            if (m.getAttribute("id").equals(id))
                return m;
        return null;
    }
}
