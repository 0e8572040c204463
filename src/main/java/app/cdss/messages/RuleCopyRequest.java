/*
 * Serializes a rule copy request into an XML MobileMessage. Target patient ids become ID elements
 * inside CopyToPatients, while option names become Name elements inside Options. The rule id and
 * the source patient id fill RuleID and PatientID. Both lists are kept by reference and iterated
 * when toXml runs.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;
import java.util.Iterator;

public final class RuleCopyRequest extends CommandResponse {
    public final int ruleId;
    public final String patientId;
    public final ArrayList names;
    public final ArrayList ids;

    /**
     * Both lists must be non-null because toXml iterates them without checking.
     */
    public RuleCopyRequest(int ruleId, String patientId, ArrayList names,
        ArrayList ids) {
        this.ruleId = ruleId;
        this.patientId = patientId;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public final String toXml() {
        String ids = "";
        final Iterator idIterator = this.ids.iterator();

        while (idIterator.hasNext()) {
            // The local string shadows the ids field; ids 4 and 9 give "<ID>4</ID><ID>9</ID>", and
            // an empty list gives an empty CopyToPatients element.
            ids = ids + String.format("<ID>%s</ID>",
                              java.util.Arrays.copyOf(new Object[]{ idIterator.next() }, 1));
        }
        int ruleId = this.ruleId;
        String names = "";
        final Iterator nameIterator = this.names.iterator();

        while (nameIterator.hasNext()) {
            // Each option name becomes a Name element in list order; a null entry prints as null
            // through %s.
            names = names + String.format("<Name>%s</Name>",
                              java.util.Arrays.copyOf(new Object[]{ nameIterator.next() }, 1));
        }
        // The ids go into CopyToPatients and the names into Options, with patientId formatted by
        // %s, so a null patientId prints as null.
        return String.format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><CopyRuleOptionsOnPatients><CopyToPatients>%s</CopyToPatients><RuleID>%d</RuleID><PatientID>%s</PatientID><Options>%s</Options></CopyRuleOptionsOnPatients></Body></MobileMessage>",
            java.util.Arrays.copyOf(
                new Object[]{ "ZENTALIN", "ZentaLinManager",
                              "CopyRuleOptionsOnPatients_RQ", ids, ruleId, patientId, names },
                7
            )
        );
    }

}
