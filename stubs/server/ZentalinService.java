/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The decision-support rules.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The decision-support module (ZENTALIN to ZentaLinManager): the rules of the data file's
 * {@code <rules>} section with their default state and options, each patient's changes to them kept
 * as {@code <patientRule>} and {@code <patientOption>} entries (copied from one patient to others on
 * request), and the devices a bed has configured, whose values a monitor start sends as acquisitions.
 * Changes are pushed to the other connected apps; the console command {@code rule} makes one as
 * another workstation would.
 */
public final class ZentalinService {

    private static final String MANAGER = "ZentaLinManager";
    private static final String MODULE = "ZENTALIN";

    private ZentalinService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.command("rule", args -> command(server, args));
        server.on("GetPatientRules_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            if (h.find("patient", "id", patient) == null) {
                s.send(rq.ko("Unknown patient " + patient));
                return;
            }
            StringBuilder body = new StringBuilder();
            for (Element rule : Hospital.children(h.section("rules"), "rule", false))
                body.append(rule(h, rule, patient));
            s.send(rq.ok(body.toString()));
        });
        server.on("UpdatePatientRuleStatus_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            Element rule = rule(h, rq.text("RuleID", ""));
            if (rule == null || h.find("patient", "id", patient) == null) {
                s.send(rq.ko("Unknown rule or patient"));
                return;
            }
            state(h, patient, rule.getAttribute("id")).setAttribute("enabled", rq.text("Enabled", "false"));
            s.send(rq.ok(rule(h, rule, patient)));
            server.push(other -> other != s, MANAGER, MODULE, "NotifyRuleStatusUpdateOnPatients_RQ",
                    status(rule.getAttribute("id"), rq.text("Enabled", "false"), List.of(patient)));
        });
        server.on("SetPatientRuleToDefault_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            Element rule = rule(h, rq.text("RuleID", ""));
            if (rule == null) {
                s.send(rq.ko("Unknown rule " + rq.text("RuleID", "")));
                return;
            }
            for (Element e : changes(h, patient, rule.getAttribute("id")))
                e.getParentNode().removeChild(e);
            s.send(rq.ok(rule(h, rule, patient)));
        });
        server.on("GetPatientRuleOptions_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            Element rule = rule(h, rq.text("RuleID", ""));
            if (rule == null) {
                s.send(rq.ko("Unknown rule " + rq.text("RuleID", "")));
                return;
            }
            StringBuilder body = new StringBuilder("<CDSSRuleOptions>");
            for (Element option : Hospital.children(rule, "ruleOption", false))
                body.append("<CDSSRuleOption>").append(Xml.tag("RuleID", rule.getAttribute("id")))
                        .append(Xml.tag("PatientID", patient)).append(Xml.tag("Name", option, "name"))
                        .append(Xml.tag("Label", option, "label")).append(Xml.tag("Type", option, "type"))
                        .append(Xml.tag("Value", value(h, patient, rule.getAttribute("id"), option)))
                        .append(Xml.tag("ListItems", option, "list")).append(Xml.tag("Index", option, "index"))
                        .append(Xml.tag("MaxLimit", option, "max")).append(Xml.tag("MinLimit", option, "min"))
                        .append("</CDSSRuleOption>");
            s.send(rq.ok(body.append("</CDSSRuleOptions>").toString()));
        });
        server.on("UpdatePatientRuleOptions_RQ", (s, rq) -> {
            String patient = rq.text("PatientID", "");
            Element rule = rule(h, rq.text("RuleID", ""));
            List<Element> options = rq.elements("CDSSRuleOption");
            for (Element o : options)
                if (rule == null || option(rule, Message.text(o, "Name")) == null) {
                    s.send(rq.ko("Unknown option " + Message.text(o, "Name")));
                    return;
                }
            for (Element o : options) {
                Element own = own(h, patient, rule.getAttribute("id"), Message.text(o, "Name"));
                if (own == null)
                    own = h.add(h.section("rules"), "patientOption", "patient", patient, "rule", rule.getAttribute("id"),
                            "name", Message.text(o, "Name"));
                own.setAttribute("value", Message.text(o, "Value"));
            }
            s.send(rq.ok(""));
            server.push(other -> other != s, MANAGER, MODULE, "NotifyRuleEdited_RQ", Xml.tag("RuleID", rule.getAttribute("id")));
        });
        server.on("SetPatientRuleOptionToDefault_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element o : rq.elements("DefaultPatientRuleOption")) {
                Element rule = rule(h, Message.text(o, "RuleID"));
                if (rule == null || option(rule, Message.text(o, "Name")) == null) {
                    s.send(rq.ko("Unknown option " + Message.text(o, "Name")));
                    return;
                }
                Element own = own(h, Message.text(o, "PatientID"), rule.getAttribute("id"), Message.text(o, "Name"));
                if (own != null)
                    own.getParentNode().removeChild(own);
                body.append(rule(h, rule, Message.text(o, "PatientID")));
            }
            s.send(rq.ok(body.toString()));
            for (Element o : rq.elements("DefaultPatientRuleOption"))
                server.push(other -> other != s, MANAGER, MODULE, "NotifyRuleEdited_RQ", Xml.tag("RuleID", Message.text(o, "RuleID")));
        });
        server.on("ZentaLinManager/GetConfiguredDriver_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder();
            for (Element driver : Hospital.children(h.section("rules"), "driver", false)) {
                if (!driver.getAttribute("bed").equals(rq.text("ID", "")))
                    continue;
                body.append("<ConfiguredDriver>").append(Xml.tag("DvdID", driver, "id"))
                        .append(Xml.tag("DeviceType", driver, "type")).append(Xml.tag("Model", driver, "model"))
                        .append(Xml.tag("Name", driver, "name")).append(Xml.tag("DrvID", driver, "driver"));
                for (Element p : Hospital.children(driver, "param", false))
                    body.append("<Param>").append(Xml.tag("ParamID", p, "code")).append(Xml.tag("UnitID", p, "unitId"))
                            .append(Xml.tag("ParamLabel", p, "name")).append(Xml.tag("UnitLabel", p, "unit"))
                            .append(Xml.tag("ParameterType", p, "type")).append("</Param>");
                body.append("</ConfiguredDriver>");
            }
            s.send(rq.ok(body.toString()));
        });
        for (String kind : new String[] {"Copy", "Update"})
            server.on("GetPatientsSelectableForRule" + kind + "_RQ", (s, rq) -> {
                Element rule = rule(h, rq.text("RuleID", ""));
                if (rule == null) {
                    s.send(rq.ko("Unknown rule " + rq.text("RuleID", "")));
                    return;
                }
                List<String> selectable = new ArrayList<>();
                for (String patient : rq.texts("ID"))
                    if (h.find("patient", "id", patient) != null && (kind.equals("Copy")
                            ? Boolean.parseBoolean(rule.getAttribute("copyable")) : !enabled(h, rule, patient)))
                        selectable.add(patient);
                s.send(rq.ok(Xml.tag("RuleID", rule.getAttribute("id")) + ids(selectable)));
            });
        server.on("CopyRuleOnPatients_RQ", (s, rq) -> copy(server, s, rq, null));
        server.on("CopyRuleOptionsOnPatients_RQ", (s, rq) -> copy(server, s, rq, rq.texts("Name")));
        server.on("EnableRuleOnPatients_RQ", (s, rq) -> {
            Element rule = rule(h, rq.text("RuleID", ""));
            List<String> patients = rq.texts("ID");
            if (rule == null || patients.stream().anyMatch(p -> h.find("patient", "id", p) == null)) {
                s.send(rq.ko("Unknown rule or patient"));
                return;
            }
            String enabled = rq.text("Enabled", "true");
            for (String patient : patients)
                state(h, patient, rule.getAttribute("id")).setAttribute("enabled", enabled);
            s.send(rq.ok(""));
            server.push(other -> other != s, MANAGER, MODULE, "NotifyRuleStatusUpdateOnPatients_RQ",
                    status(rule.getAttribute("id"), enabled, patients));
        });
        server.on(MANAGER + "/MonitorStart_RQ", (s, rq) -> {
            Element bed = h.find("bed", "id", rq.text("ID", ""));
            if (bed == null) {
                s.send(rq.ko("Unknown bed " + rq.text("ID", "")));
                return;
            }
            s.send(rq.ok(""));
            for (Element driver : Hospital.children(h.section("rules"), "driver", false))
                if (driver.getAttribute("bed").equals(bed.getAttribute("id")))
                    s.send(Message.build(MANAGER, MODULE, "Acquisition_RQ", null, null, acquisition(bed, driver)));
        });
        server.on(MANAGER + "/MonitorStop_RQ", (s, rq) -> s.send(rq.ok("")));
        server.on(MANAGER + "/GetParametersDetails_RQ", (s, rq) -> {
            StringBuilder body = new StringBuilder("<Params>");
            for (Element asked : rq.elements("Param")) {
                Element p = param(h, Message.text(asked, "ParamID"), Message.text(asked, "UnitID"));
                if (p == null) {
                    s.send(rq.ko("Unknown parameter " + Message.text(asked, "ParamID")));
                    return;
                }
                body.append("<Param>").append(Xml.tag("ParamID", p, "code")).append(Xml.tag("UnitID", p, "unitId"))
                        .append(Xml.tag("ParamLabel", p, "name")).append(Xml.tag("UnitLabel", p, "unit"))
                        .append(Xml.tag("ParameterType", p, "type")).append("</Param>");
            }
            s.send(rq.ok(body.append("</Params>").toString()));
        });
    }

    /** The rule of that id in the rules section, or null. */
    static Element rule(Hospital h, String id) {
        for (Element rule : Hospital.children(h.section("rules"), "rule", false))
            if (rule.getAttribute("id").equals(id))
                return rule;
        return null;
    }

    /**
     * {@code rule PATIENT RULE on|off}: switches the patient's rule on or off, as a change made at
     * another workstation, and tells every app.
     */
    static void command(HospitalServer server, String[] args) {
        Hospital h = server.hospital();
        if (args.length < 4 || !args[3].matches("on|off"))
            throw new IllegalArgumentException("usage: rule PATIENT RULE on|off");
        if (h.find("patient", "id", args[1]) == null || rule(h, args[2]) == null)
            throw new IllegalArgumentException("no patient " + args[1] + " or rule " + args[2]);
        String enabled = String.valueOf(args[3].equals("on"));
        state(h, args[1], args[2]).setAttribute("enabled", enabled);
        server.push(MANAGER, MODULE, "NotifyRuleStatusUpdateOnPatients_RQ", status(args[2], enabled, List.of(args[1])));
    }

    /** The body of NotifyRuleStatusUpdateOnPatients_RQ. */
    private static String status(String rule, String enabled, List<String> patients) {
        return Xml.tag("RuleID", rule) + Xml.tag("Enabled", enabled) + ids(patients);
    }

    /** The patients as the PatientsID list of the rule messages. */
    private static String ids(List<String> patients) {
        StringBuilder ids = new StringBuilder("<PatientsID>");
        for (String patient : patients)
            ids.append(Xml.tag("ID", patient));
        return ids.append("</PatientsID>").toString();
    }

    /** Whether the rule is switched on for the patient: the patient's own state, else the rule's default. */
    static boolean enabled(Hospital h, Element rule, String patient) {
        for (Element e : changes(h, patient, rule.getAttribute("id")))
            if (e.getTagName().equals("patientRule"))
                return Boolean.parseBoolean(e.getAttribute("enabled"));
        return Boolean.parseBoolean(rule.getAttribute("enabled"));
    }

    /**
     * Copies the source patient's own state and option values of the rule (or only the named
     * options) to each patient, in place of theirs, and tells the other apps.
     */
    private static void copy(HospitalServer server, Session s, Message rq, List<String> names) {
        Hospital h = server.hospital();
        Element rule = rule(h, rq.text("RuleID", ""));
        String source = rq.text("PatientID", "");
        List<String> patients = rq.texts("ID");
        if (rule == null || !Boolean.parseBoolean(rule.getAttribute("copyable")) || h.find("patient", "id", source) == null
                || patients.stream().anyMatch(p -> h.find("patient", "id", p) == null || p.equals(source))) {
            s.send(rq.ko("The rule cannot be copied to these patients"));
            return;
        }
        if (names != null && names.stream().anyMatch(name -> option(rule, name) == null)) {
            s.send(rq.ko("Unknown option of rule " + rule.getAttribute("id")));
            return;
        }
        String id = rule.getAttribute("id");
        for (String patient : patients) {
            for (Element e : changes(h, patient, id))
                if (names == null || names.contains(e.getAttribute("name")))
                    e.getParentNode().removeChild(e);
            for (Element e : changes(h, source, id))
                if (names == null || names.contains(e.getAttribute("name"))) {
                    Element copy = (Element) e.cloneNode(true);
                    copy.setAttribute("patient", patient);
                    e.getParentNode().appendChild(copy);
                }
        }
        s.send(rq.ok(""));
        server.push(other -> other != s, MANAGER, MODULE, "NotifyPatientsRuleSetting_RQ", Xml.tag("RuleID", id) + ids(patients));
    }

    /** The configured drivers' parameter of that code and unit, or null. */
    static Element param(Hospital h, String code, String unit) {
        for (Element driver : Hospital.children(h.section("rules"), "driver", false))
            for (Element p : Hospital.children(driver, "param", false))
                if (p.getAttribute("code").equals(code) && p.getAttribute("unitId").equals(unit))
                    return p;
        return null;
    }

    /** One device's Acquisition_RQ body: the device, its parameters with their values, its bed and patient. */
    private static String acquisition(Element bed, Element driver) {
        StringBuilder body = new StringBuilder("<Device>").append(Xml.tag("DriverID", driver, "driver"))
                .append(Xml.tag("Name", driver, "name")).append(Xml.tag("Serial", driver, "id"))
                .append(Xml.tag("Type", driver, "type")).append("</Device><Params>");
        for (Element p : Hospital.children(driver, "param", false))
            body.append("<Param>").append(Xml.tag("Code", p, "code")).append(Xml.tag("Name", p, "name"))
                    .append(Xml.tag("Value", p, "value")).append(Xml.tag("Unit", p, "unit"))
                    .append(Xml.tag("UnitID", p, "unitId")).append(Xml.tag("ParameterType", p, "type")).append("</Param>");
        return body.append("</Params>").append(Xml.tag("BedID", bed, "id")).append(Xml.tag("PatientID", bed, "patient"))
                .toString();
    }

    /** A CDSSRule of the rule as it stands for the patient. */
    private static String rule(Hospital h, Element rule, String patient) {
        String enabled = String.valueOf(enabled(h, rule, patient));
        return "<CDSSRule>" + Xml.tag("ID", rule, "id") + Xml.tag("RuleName", rule, "name") + Xml.tag("Uri", rule, "uri")
                + Xml.tag("Enabled", enabled) + Xml.tag("Editable", rule, "editable")
                + Xml.tag("Configurable", rule, "configurable") + Xml.tag("Copyable", rule, "copyable")
                + Xml.tag("PatientID", patient) + "</CDSSRule>";
    }

    /** The patient's own state of the rule, made from the rule's default when the patient has none. */
    static Element state(Hospital h, String patient, String rule) {
        for (Element e : changes(h, patient, rule))
            if (e.getTagName().equals("patientRule"))
                return e;
        return h.add(h.section("rules"), "patientRule", "patient", patient, "rule", rule);
    }

    /** The rule's option of that name, or null. */
    static Element option(Element rule, String name) {
        for (Element option : Hospital.children(rule, "ruleOption", false))
            if (option.getAttribute("name").equals(name))
                return option;
        return null;
    }

    /** The patient's own value of the rule's option, or null while it has the default. */
    static Element own(Hospital h, String patient, String rule, String name) {
        for (Element e : changes(h, patient, rule))
            if (e.getTagName().equals("patientOption") && e.getAttribute("name").equals(name))
                return e;
        return null;
    }

    /** The option's value for the patient: the patient's own, else the rule's default. */
    static String value(Hospital h, String patient, String rule, Element option) {
        Element own = own(h, patient, rule, option.getAttribute("name"));
        return own != null ? own.getAttribute("value") : option.getAttribute("value");
    }

    /** The patient's changes (patientRule and patientOption entries) to the rule. */
    static List<Element> changes(Hospital h, String patient, String rule) {
        List<Element> out = new ArrayList<>();
        for (String tag : new String[] {"patientRule", "patientOption"})
            for (Element e : Hospital.children(h.section("rules"), tag, false))
                if (e.getAttribute("patient").equals(patient) && e.getAttribute("rule").equals(rule))
                    out.add(e);
        return out;
    }
}
