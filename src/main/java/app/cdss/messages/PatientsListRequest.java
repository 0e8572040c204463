/*
 * Serializes a rule id and a list of patient ids into one of three XML MobileMessage requests,
 * selected by the mode passed to the constructor. Every mode first turns the patient ids into a
 * run of ID elements in list order. Mode 0 wraps them in a CDSSRulePatientsList with Enabled fixed
 * to true. Mode 1 and every other mode wrap them in a SelectablePatientList and differ only in the
 * command name, asking for patients selectable for rule copy or for rule update respectively.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class PatientsListRequest extends CommandResponse {
    /**
     * 0: enable the rule on the patients, 1: patients selectable for rule copy,
     * otherwise: patients selectable for rule update
     */
    public final int mode;
    /**
     * Rule the request refers to; written into RuleID through %d.
     */
    public final int ruleId;
    /**
     * Patient ids stored by reference; each branch of toXml iterates it, so it must be non-null
     * when toXml is called.
     */
    public final ArrayList patientIds;

    public PatientsListRequest(ArrayList patientIds, int ruleId, int mode) {
        super();
        this.mode = mode;
        this.ruleId = ruleId;
        this.patientIds = patientIds;
    }

    @Override
    public final String toXml() {
        // Accumulates the ID elements; it stays empty for an empty list, giving an empty
        // PatientsID element.
        String idsXml = "";
        final ArrayList patientIds = this.patientIds;
        final int ruleId = this.ruleId;

        switch (this.mode) {
            // Mode 0 asks to enable the rule on the listed patients.
            case 0: {
                final Iterator iterator = patientIds.iterator();

                while (iterator.hasNext()) {
                    // Each id is formatted with %s, so ids 5 and 7 give "<ID>5</ID><ID>7</ID>",
                    // and a null entry prints as null.
                    idsXml = idsXml + String.format(
                        "<ID>%s</ID>",
                        Arrays.copyOf(new Object[]{ iterator.next() }, 1)
                    );
                }
                // With ruleId 3 and ids 5 and 7, the body becomes RuleID 3, Enabled true and
                // PatientsID holding both ID elements.
                return String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><CDSSRulePatientsList><RuleID>%d</RuleID><Enabled>true</Enabled><PatientsID>%s</PatientsID></CDSSRulePatientsList></Body></MobileMessage>",
                    Arrays.copyOf(
                        new Object[]{ "ZENTALIN", "ZentaLinManager",
                                      "EnableRuleOnPatients_RQ", ruleId, idsXml },
                        5
                    )
                );
            }
            // Mode 1 builds the same ID list but wraps it in SelectablePatientList for the rule
            // copy command.
            case 1: {
                final Iterator iterator = patientIds.iterator();

                while (iterator.hasNext()) {
                    idsXml = idsXml + String.format(
                        "<ID>%s</ID>",
                        Arrays.copyOf(new Object[]{ iterator.next() }, 1)
                    );
                }
                // Only the command name separates this message from the default branch.
                return String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><SelectablePatientList><RuleID>%d</RuleID><PatientsID>%s</PatientsID></SelectablePatientList></Body></MobileMessage>",
                    Arrays.copyOf(
                        new Object[]{ "ZENTALIN", "ZentaLinManager",
                                      "GetPatientsSelectableForRuleCopy_RQ", ruleId, idsXml },
                        5
                    )
                );
            }
            // Any mode other than 0 or 1, negatives included, lands here and asks for patients
            // selectable for rule update.
            default: {
                final Iterator iterator = patientIds.iterator();

                while (iterator.hasNext()) {
                    idsXml = idsXml + String.format(
                        "<ID>%s</ID>",
                        Arrays.copyOf(new Object[]{ iterator.next() }, 1)
                    );
                }
                // The body layout matches mode 1; only the command name differs.
                return String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><SelectablePatientList><RuleID>%d</RuleID><PatientsID>%s</PatientsID></SelectablePatientList></Body></MobileMessage>",
                    Arrays.copyOf(
                        new Object[]{ "ZENTALIN", "ZentaLinManager",
                                      "GetPatientsSelectableForRuleUpdate_RQ", ruleId, idsXml },
                        5
                    )
                );
            }
        }
    }

}
