/*
 * Mutable patient search criteria whose string fields default to empty, plus an urgent flag.
 * toDetails() copies each non-null field into a new core.PatientData using this mapping: facility
 * to id, ward to reference, room to codeText, bed to lastName, code to firstName, givenName to
 * suffix, familyName to sex, birthdate to age, gender to birthDate, nationality to phone, and
 * addressLine and city to codeObject's code and name.
 */
package app.xml;

public class PatientSearchParams {
    public String facility = "";
    public String ward = "";
    public String room = "";
    public String bed = "";
    public String code = "";
    public String givenName = "";
    public String familyName = "";
    public String birthdate = "";
    public String gender = "";
    public String nationality = "";
    public String addressLine = "";
    public String city = "";
    public boolean urgent = false;

    public final core.PatientData toDetails() {
        core.PatientData details = new core.PatientData();

        // A null field leaves the PatientData default in place instead of overwriting it.
        if (this.facility != null)
            details.id = this.facility;
        if (this.ward != null)
            details.reference = this.ward;
        if (this.room != null)
            details.codeText = this.room;
        if (this.bed != null)
            details.lastName = this.bed;
        if (this.code != null)
            details.firstName = this.code;
        if (this.givenName != null)
            details.suffix = this.givenName;
        if (this.familyName != null)
            details.sex = this.familyName;
        if (this.birthdate != null)
            details.age = this.birthdate;
        if (this.gender != null)
            details.birthDate = this.gender;
        if (this.nationality != null)
            details.phone = this.nationality;
        if (this.addressLine != null)
            details.codeObject.code = this.addressLine;
        if (this.city != null)
            details.codeObject.name = this.city;
        details.flagged = this.urgent;

        return details;
    }
}
