/*
 * Holds one patient's demographic fields, each starting as an empty string, and derives display
 * text from them. The age text comes from birthDate, a yyyy-MM-dd string, measured against
 * FileUtils.getTimestamp. getAgeYears and getAgeUnit store that text in the age field, then split
 * it into its leading number and its unit. Patients sort by toDisplayString, so the code text
 * decides the order first, then id, name and the rest. The bed is held in admission, which
 * DomainItem may replace with its own bed.
 */
package core;

import android.content.Context;

import com.dorsaza.app.digistatmobile.R;

import app.ui.util2.FileUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class PatientData implements Cloneable, Comparable {

    public String id = "";

    public String reference = "";

    public String codeText = "";

    public String lastName = "";
    public String firstName = "";
    public String suffix = "";
    public String sex = "";

    /*
    Set by getAgeYears and getAgeUnit.
     */
    public String age = "";

    public String birthDate = "";
    public String phone = "";
    public boolean flagged = false;
    public String note = "";

    /**
     * Starts as a Code with an empty code and name, so copyTo can clone it without a null check.
     */
    public Code codeObject;

    /**
     * Bed the patient is in; getBedName and getBedLabel both read its name.
     */
    public BedInfo admission = new BedInfo();

    public PatientData() {
        codeObject = new Code();
        codeObject.code = "";
        codeObject.name = "";
    }

    /**
     * Copies every field except note and admission. codeObject is cloned so the two patients do
     * not share it, while the immutable strings are shared.
     */
    public final void copyTo(PatientData dest) {
        dest.id = id;
        dest.reference = reference;
        dest.codeText = codeText;
        dest.lastName = lastName;
        dest.firstName = firstName;
        dest.suffix = suffix;
        dest.sex = sex;
        dest.age = age;
        dest.birthDate = birthDate;
        dest.phone = phone;
        dest.codeObject = codeObject.clone();
        dest.flagged = flagged;
    }

    /*
    Returns the number at the start of the formatted age, or 0 if there is
    none. Call getAgeUnit() to know the unit of that number.
     */
    public final int getAgeYears(Context context) {

        // ensure age field has a current value
        age = formatAge(context);

        // A blank age, such as when no birth date is set, finds no non-whitespace code point and
        // falls through to return 0.
        for (int i = 0, len = age.length(); i < len; ) {
            int c = age.codePointAt(i);
            if (!Character.isWhitespace(c)) {
                // age string present and not made only of spaces
                try {
                    // For "5 days" or "1 weeks 3 days" the split returns the leading number. A single
                    // part parses the whole string, and a parse failure returns 0.
                    String[] parts = age.split(" ");
                    return parts.length >= 2 ? Integer.parseInt(parts[0]) : Integer.parseInt(age);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            i += Character.charCount(c);
        }

        return 0;
    }

    /*
    Returns the unit of measure associated with the age returned by the
    getAgeYears method. Return value is localized. Return value ""
    means that age was not found.
     */
    public final String getAgeUnit(Context context) {

        // ensure age field has a current value
        age = formatAge(context);

        // For an age of "2 years 3 months", parts[1] is the localized years label.
        for (int i = 0, len = age.length(); i < len; ) {
            int c = age.codePointAt(i);
            if (!Character.isWhitespace(c)) {
                // age string present and not made only of spaces
                try {
                    // For "5 days" or "5 days 2 weeks" this returns "days". A single part returns "".
                    String[] parts = age.split(" ");
                    if (parts.length >= 2)
                        return parts[1];
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached at the first non-blank character whether or not a unit was found, so a
                // bare number ends here with an empty unit.
                return "";
            }
            i += Character.charCount(c);
        }

        return "";
    }

    @Override
    public final Object clone() {
        try {
            // Shallow copy: codeObject and admission are shared with the clone, unlike in copyTo.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final int compareTo(Object other) {
        // Uses the stored age, not a fresh one, so the order depends on the last age computation.
        // A non-PatientData argument throws ClassCastException.
        PatientData o = (PatientData) other;
        String str1 = this.toDisplayString();
        String str2 = o.toDisplayString();

        return str1.compareTo(str2);
    }

    /**
     * Turns the days since birthDate into a localized age text whose unit grows with age: days
     * below 7, weeks and days below 30, months of 30 days and weeks below 365, years of 365 days
     * and months below 1825, then whole years only.
     */
    public final String formatAge(Context context) {

        boolean ageEmpty = true;
        // A blank birthDate leaves daysPassed at 0, which gives an empty age below.
        for (int j = 0, k = birthDate.length(); j < k; ) {
            int i = birthDate.codePointAt(j);
            if (!Character.isWhitespace(i)) {
                ageEmpty = false;
                break;
            }
            j += Character.charCount(i);
        }

        long daysPassed = 0;

        // if there is a birth date set it as age else set it empty
        if (!ageEmpty) {
            Date start = new Date();
            SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                // If the date does not parse, start keeps the time it was created with, and the
                // age is measured from that moment.
                start = dates.parse(birthDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date end = new Date(FileUtils.getTimestamp());
            long diff = end.getTime() - start.getTime();
            // TimeUnit.convert truncates, so 6 days and 23 hours count as 6. A birth date after
            // the timestamp gives a negative count, which lands in the days branch.
            daysPassed = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }


        // Display integer days if needed
        if (daysPassed == 0) {
            // Less than one full day, or no birth date, gives an empty age, which getAgeYears
            // turns into 0.
            return "";
        } else if (daysPassed < 7) {
            return daysPassed + " " + context.getString(R.string.onlineLabelDays);
        }
        // Display integer weeks and remaining days
        else if (daysPassed < 30) {
            // For 17 days, 17 / 7 = 2 weeks and 17 % 7 = 3 days.
            int weeksPassed = (int) (daysPassed / 7);
            return weeksPassed + " " + context.getString(R.string.onlineLabelWeeks) + " " + (daysPassed % 7) + " " + context.getString(R.string.onlineLabelDays);
        }
        // Display integer months and remaining weeks
        else if (daysPassed < 365) {
            // For 100 days, 100 / 30 = 3 months, and the 10 days left give 10 / 7 = 1 week.
            int monthsPassed = (int) (daysPassed / 30);
            return monthsPassed + " " + context.getString(R.string.onlineLabelMonths) + " " + (daysPassed % 30) / 7 + " " + context.getString(R.string.onlineLabelWeeks);
        }
        // Display integer years and remaining months
        else if (daysPassed < 1825) {
            // For 800 days, 800 / 365 = 2 years, and the 70 days left give 70 / 30 = 2 months.
            int age = (int) (daysPassed / 365);
            return age + " " + context.getString(R.string.onlineLabelYears) + " " + (daysPassed % 365) / 30 + " " + context.getString(R.string.onlineLabelMonths);
        }
        // Display integer years
        else {
            // From 1825 days, five years of 365 days, only whole years are shown, so 2000 days
            // gives 5.
            int age = (int) (daysPassed / 365);
            return age + " " + context.getString(R.string.onlineLabelYears);
        }
    }

    public final String getBedName() {
        return this.admission.name;
    }

    public final String getBedLabel() {
        return this.admission.name;
    }

    /**
     * Last name and suffix are added whenever they are non-null, even if empty, while first name
     * must also be non-empty. With an empty suffix the result ends in a space.
     */
    public final String getFullName() {
        String fullName = "";
        if (lastName != null) {
            fullName += lastName + " ";
        }
        if (firstName != null && !firstName.isEmpty()) {
            fullName += firstName + " ";
        }
        if (suffix != null) {
            fullName += suffix;
        }
        return fullName;
    }

    /**
     * Reformats birthDate from yyyy-MM-dd into the default locale's short date pattern. A blank
     * birthDate gives an empty string.
     */
    public final String getFormattedBirthDate() {
        boolean ageEmpty = true;
        for (int j = 0, k = birthDate.length(); j < k; ) {
            int i = birthDate.codePointAt(j);
            if (!Character.isWhitespace(i)) {
                ageEmpty = false;
                break;
            }
            j += Character.charCount(i);
        }

        if (!ageEmpty) {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            String pattern = sdf.toPattern();
            Date start = new Date();
            SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                start = dates.parse(birthDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // always show the year with four digits
            pattern = pattern.replaceAll("(y+)", "yyyy");
            DateFormat dateFormat = new SimpleDateFormat(pattern);
            return dateFormat.format(start);
        }

        return "";
    }

    /**
     * Maps M, F and I, in any case, to localized labels and returns any other non-empty code
     * unchanged. A null or empty sex gives an empty label.
     */
    public final String getSexLabel(Context context) {
        String label = "";
        if (hasSex()) {
            if (isMale()) {
                label = context.getString(R.string.onlineLabelMale);
            } else if (isFemale()) {
                label = context.getString(R.string.onlineLabelFemale);
            } else if (isIndeterminateSex()) {
                label = context.getString(R.string.onlineLabelIndeterminated);
            } else {
                label = sex;
            }
        }
        return label;
    }

    public final boolean hasSex() {
        return sex != null && !sex.isEmpty();
    }

    public final boolean isFemale() {
        return sex != null && sex.equalsIgnoreCase("F");
    }

    public final boolean isIndeterminateSex() {
        return sex != null && sex.equalsIgnoreCase("I");
    }

    public final boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }

    public final boolean isMale() {
        return sex != null && sex.equalsIgnoreCase("M");
    }

    /**
     * Includes personal fields and the stored age, and compareTo sorts on this text; toString
     * below masks them.
     */
    public final String toDisplayString() {
        String code = this.codeText;
        String patientId = this.id;
        String fullName = this.getFullName();
        String patientSex = this.sex;
        String patientAge = this.age;
        String born = this.birthDate;

        return "{code: " +
                code + ", id: " +
                patientId + ", name: " +
                fullName + ", sex: " +
                patientSex + ", age: " +
                patientAge + ", born: " +
                born + '}';
    }

    @Override
    public String toString() {
        // Only the id is printed; reference and name are masked.
        return "PatientData: {id: " + id + ", ref: ***, " + "name: ***}";
    }
}
