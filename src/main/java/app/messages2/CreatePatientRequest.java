/*
 * Builds one of two complete XML mobile messages, chosen by the mode given at construction. Mode 0
 * produces a CreatePatient_RQ from a patient item plus bed and location strings. Any other mode
 * produces a SetUserBadge_RQ login body. The untyped pin field and the string fields change
 * meaning between the modes, so callers must fill them to match the mode before makeXml() runs.
 */
package app.messages2;

import core.DomainItem;
import core.PatientData;
import messaging.XmlSerializable;
import utils.ToastUtils;

public final class CreatePatientRequest extends XmlSerializable {
    public final int mode;
    /**
     * Holds a DomainItem in mode 0 and a String PIN otherwise. The casts in makeXml() throw
     * ClassCastException when the stored type does not match the mode.
     */
    public Object pin;
    public String username;
    public String badgeId;

    public CreatePatientRequest(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final String makeXml() {
        switch (this.mode) {
            case 0: {
                // Mode 0: CreatePatient_RQ; pin holds the patient item, username the bed and badgeId the location
                PatientData patient = ((DomainItem) this.pin).patient;
                // FamilyName is filled from the patient's suffix field and GivenName from
                // lastName, as mapped here.
                String familyName = patient.suffix;
                String givenName = patient.lastName;
                String sex = patient.sex;
                String birthDate = patient.birthDate;
                String code = ToastUtils.toText(patient.codeText);
                // Values are escaped as XML text with no CDATA, and null fields print as
                // "null".
                return
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>IDENTITY</SourceModule><DestinationModule>PatientManager</DestinationModule><Command>CreatePatient_RQ</Command><Body><PatientData><FamilyName>"
                                + escapeXml(familyName)
                        + "</FamilyName><GivenName>"
                                + escapeXml(givenName)
                        + "</GivenName><Sex>"
                                + escapeXml(sex)
                        + "</Sex><Birthdate>"
                                + escapeXml(birthDate)
                        + "</Birthdate><BedID>"
                                + escapeXml(this.username)
                        + "</BedID><Code>"
                                + escapeXml(code)
                        + "</Code><LocationID>"
                                + escapeXml(this.badgeId)
                        + "</LocationID></PatientData></Body></MobileMessage>";
            }

            // Every mode other than 0 lands here, so any non-zero value yields a badge request.
            default: {
                StringBuilder builder = new StringBuilder();
                builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule><DestinationModule>UserManager</DestinationModule><Command>SetUserBadge_RQ</Command><Body><Login><Username><![CDATA[");
                // Username and badge go into CDATA without escaping. StringBuilder prints a null
                // field as the text null.
                builder.append(this.username);
                builder.append("]]></Username><BadgeID><![CDATA[");
                builder.append(this.badgeId);
                builder.append("]]></BadgeID>");
                String xml = builder.toString();
                String pinText = (String) this.pin;
                // The PIN element is added only for a non-null, non-empty PIN. For example, pin
                // "1234" adds <PIN><![CDATA[1234]]></PIN> just before </Login>.
                if (pinText != null && !pinText.isEmpty()) {
                    xml = xml + "<PIN><![CDATA[" + pinText + "]]></PIN>";
                }

                return xml + "</Login></Body></MobileMessage>";
            }
        }
    }

    /**
     * The ampersand is replaced first so the entities made by later replacements are not escaped
     * again. For example, a<b&c becomes a<b&amp;c and then a&lt;b&amp;c.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
