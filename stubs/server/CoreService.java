/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The core requests.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Connect and bootstrap (client and module authorization, anonymous permissions, system options,
 * domain, patients), keep-alive, login and logout, availability and the web services' configuration.
 */
public final class CoreService {

    private CoreService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.on("ClientAuthorization_RQ", (s, rq) -> {
            s.deviceId = rq.text("DeviceID");
            Element info = h.section("serverInfo");
            StringBuilder body = new StringBuilder()
                    .append(Xml.tag("AuthorizationType", info, "authorizationType"))
                    .append(Xml.tag("ServerVersion", info, "version"))
                    .append(Xml.tag("IsCDAS", info, "cdas"))
                    .append("<ModuleIDs>");
            for (Element m : h.all("module"))
                body.append(Xml.tag("ModuleID", m.getAttribute("id")));
            body.append("</ModuleIDs>")
                    .append(Xml.tag("LoginMode", info.getAttribute("loginMode").isEmpty() ? "0" : info.getAttribute("loginMode")))
                    .append(Xml.tag("UserRightsMode", info.getAttribute("userRightsMode")))
                    .append(Xml.tag("IdentityValidation", info, "identityValidation"))
                    .append(Xml.tag("DUHTheme", String.valueOf(Boolean.parseBoolean(info.getAttribute("duhTheme")))));
            s.send(rq.ok(body.toString()));
        });
        server.on("ModuleAuthorization_RQ", (s, rq) -> {
            for (String id : rq.texts("ModuleID")) {
                String body = "<ModuleIDs>" + Xml.tag("ModuleID", id) + "</ModuleIDs>";
                Element module = h.find("module", "id", id);
                s.send(module != null && !"false".equals(module.getAttribute("licensed")) ? rq.ok(body)
                        : rq.ko("The module " + id + " is not licensed", body));
            }
        });
        server.on("GetAnonymousPermissions_RQ", (s, rq) ->
                s.send(rq.ok(permissions("FunctionName", h.section("anonymousPermissions")))));
        HospitalServer.Handler options = (s, rq) -> {
            StringBuilder body = new StringBuilder("<SystemOptions>");
            for (Element o : h.all("option"))
                body.append(option(o));
            s.send(rq.ok(body.append("</SystemOptions>").toString()));
        };
        server.on("GetSystemOptions_RQ", options);
        server.on("RefreshSystemOptions_RQ", options);
        // Console: option NAME VALUE (the administrator changes an option; the apps get it pushed).
        server.command("option", args -> {
            Element o = h.find("option", "name", args[1]);
            o.setAttribute("value", args.length > 2 ? args[2] : "");
            server.push("SystemOptionManager", "SystemOptions", "SystemOptionUpdate_RQ", option(o));
        });
        server.on("GetDomain_RQ", (s, rq) -> {
            s.values.put("available", rq.text("IsAvailable", "true"));
            StringBuilder body = new StringBuilder("<Beds>");
            for (Element bed : h.all("bed"))
                body.append(bed(h, s, bed));
            body.append("</Beds>").append(Xml.tag("IsMyBedsEnabled", String.valueOf(myBedsEnabled(s))));
            s.send(rq.ok(body.toString()));
        });
        server.on("GetPatients_RQ", (s, rq) -> {
            List<String> beds = rq.texts("ID");
            StringBuilder body = new StringBuilder("<Patients>");
            for (Element bed : h.all("bed"))
                if (beds.isEmpty() || beds.contains(bed.getAttribute("id"))) {
                    Element patient = h.find("patient", "id", bed.getAttribute("patient"));
                    if (patient != null)
                        body.append(patient(patient));
                }
            s.send(rq.ok(body.append("</Patients>").toString()));
        });
        server.on("SetAvailability_RQ", (s, rq) -> {
            s.values.put("available", rq.text("IsAvailable", "true"));
            s.send(rq.ok("<DeviceAvailability>" + Xml.tag("IsAvailable", s.values.get("available"))
                    + "</DeviceAvailability>"));
        });
        server.on("KeepAlive_RQ", (s, rq) -> s.send(rq.ok(Xml.tag("Timestamp", rq.text("Timestamp")))));
        server.on("ClientBootstrapCompleted_RQ", (s, rq) -> { });
        server.on("Login_RQ", (s, rq) -> {
            Element user = null;
            String name = rq.text("Username");
            String badge = rq.text("BadgeID");
            for (Element u : h.all("user")) {
                boolean who = name != null ? name.equalsIgnoreCase(u.getAttribute("name"))
                        : badge != null && !badge.isEmpty() && badge.equals(u.getAttribute("badge"));
                String password = rq.text("Password");
                boolean secret = password != null ? password.equals(u.getAttribute("password"))
                        : !u.getAttribute("pin").isEmpty() && u.getAttribute("pin").equals(rq.text("PIN"));
                if (who && secret)
                    user = u;
            }
            if (user == null) {
                s.send(rq.ko(name != null ? "Wrong user name or password" : "Unknown badge or wrong PIN"));
                return;
            }
            s.user = user;
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String last = user.getAttribute("lastLogin");
            user.setAttribute("lastLogin", format.format(new Date()));
            s.send(rq.ok("<User>" + user(user) + (last.isEmpty() ? "" : Xml.tag("LastLoginDate", last))
                    + permissions("PermissionName", user) + "</User>"));
        });
        server.on("Logout_RQ", (s, rq) -> {
            s.user = null;
            s.send(rq.ok(""));
        });
        server.on("GetApiServicesConfig_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<ApiServiceConfigList>");
            for (String name : rq.texts("ModuleName")) {
                Element api = h.find("api", "module", name);
                if (api != null)
                    body.append("<ApiServiceConfig>").append(Xml.tag("ModuleName", name))
                            .append(Xml.tag("BaseUrl", server.baseUrl() + api.getAttribute("path")))
                            .append(Xml.tag("Version", api.getAttribute("version")))
                            .append(Xml.tag("DisplayMode", api.getAttribute("displayMode")))
                            .append("</ApiServiceConfig>");
            }
            s.send(rq.ok(body.append("</ApiServiceConfigList>").toString()));
        });
    }

    /** The Bed element of GetDomain_RS and the bed pushes. */
    public static String bed(Hospital h, Session s, Element bed) {
        Element location = h.find("location", "id", bed.getAttribute("location"));
        return "<Bed>" + Xml.tag("IDBed", bed, "id") + Xml.tag("BedName", bed, "name") + Xml.tag("BedIndex", bed, "index")
                + Xml.tag("BedCode", bed, "code") + Xml.tag("IsMine", String.valueOf(myBeds(s).contains(bed.getAttribute("id"))))
                + Xml.tag("IsInCharge", String.valueOf(!bed.getAttribute("inCharge").isEmpty()))
                + Xml.tag("IsInChargeDisconnected", "false") + Xml.tag("IsActive", String.valueOf(Boolean.parseBoolean(bed.getAttribute("active"))))
                + (location == null ? "" : Xml.tag("LocationRef", location, "id") + Xml.tag("LocationName", location, "name")
                + Xml.tag("LocationCode", location, "code"))
                + Xml.tag("PatientRef", bed, "patient") + "</Bed>";
    }

    /** The Patient element of GetPatients_RS and the patient pushes. */
    public static String patient(Element p) {
        return "<Patient>" + Xml.tag("ID", p, "id") + Xml.tag("PatientRef", p, "id") + Xml.tag("PatientCode", p, "code")
                + Xml.tag("FamilyName", p, "family") + Xml.tag("GivenName", p, "given") + Xml.tag("Sex", p, "sex")
                + Xml.tag("Age", p, "age") + Xml.tag("Birthdate", p, "birthdate") + Xml.tag("AdmissionCode", p, "admission")
                + Xml.tag("HasPicture", String.valueOf(!p.getAttribute("picture").isEmpty())) + "</Patient>";
    }

    /** The user's fields of Login_RS. */
    public static String user(Element u) {
        return Xml.tag("UserID", u, "id") + Xml.tag("Username", u, "displayName") + Xml.tag("BadgeID", u, "badge")
                + Xml.tag("HasPIN", String.valueOf(!u.getAttribute("pin").isEmpty())) + Xml.tag("UserAbbrev", u, "abbrev")
                + Xml.tag("Language", u, "language");
    }

    /** The permission child elements of an element as the parsers read them, inside UserPermissions. */
    public static String permissions(String tag, Element holder) {
        StringBuilder out = new StringBuilder("<UserPermissions>");
        for (Element p : Hospital.children(holder, "permission", false))
            out.append(Xml.tag(tag, p.getTextContent().trim()));
        return out.append("</UserPermissions>").toString();
    }

    /**
     * The ids of this app's beds, kept per connection: at first the beds that the data file marks
     * {@code mine="true"}.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> myBeds(Session s) {
        return (Set<String>) s.values.computeIfAbsent("myBeds", k -> {
            Set<String> ids = new HashSet<>();
            for (Element bed : s.server.hospital().all("bed"))
                if (Boolean.parseBoolean(bed.getAttribute("mine")))
                    ids.add(bed.getAttribute("id"));
            return ids;
        });
    }

    /** Whether My Patients is on for this app (the data file's {@code <serverInfo myBedsEnabled>} at first). */
    public static boolean myBedsEnabled(Session s) {
        Object on = s.values.computeIfAbsent("myBedsEnabled",
                k -> Boolean.parseBoolean(s.server.hospital().section("serverInfo").getAttribute("myBedsEnabled")));
        return (Boolean) on;
    }

    private static String option(Element o) {
        return "<SystemOption>" + Xml.tag("op_GUID", o.getAttribute("id")) + Xml.tag("op_Application", o.getAttribute("app"))
                + Xml.tag("op_Name", o.getAttribute("name")) + Xml.tag("op_Value", Xml.base64(o.getAttribute("value")))
                + "</SystemOption>";
    }
}
