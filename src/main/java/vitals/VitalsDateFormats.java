/*
 * Holds shared SimpleDateFormat instances, each built once at class load with the default locale
 * and time zone; only isoDateTimeFormat and isoDateFormat are reachable from outside.
 */
package vitals;

import java.text.SimpleDateFormat;

public abstract class VitalsDateFormats {

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * No separators, so a time of 13:28:58 prints as 132858; HH is the 00 to 23 hour.
     */
    private static final SimpleDateFormat timeFormatWithSeconds = new SimpleDateFormat("HHmmss");

    /**
     * Fourteen digits, year first, with no separators; MM is the month and mm the minute.
     */
    private static final SimpleDateFormat isoDateTimeFormatWithoutSeparators = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat isoDateFormatWithDash = new SimpleDateFormat("yyyy-MM-dd");

    private static final SimpleDateFormat localDateFormatWithDash = new SimpleDateFormat("dd-MM-yyyy");

    private static final SimpleDateFormat localDateMonthFormatWithDash = new SimpleDateFormat("dd-MM");

    private static final SimpleDateFormat isoDateTimeFormatShort = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat localDateTimeFormatShort = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    private static final SimpleDateFormat isoDateTimeFormatMedium = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * ISO. Format with --> 2017-02-22T13:28:58.000Z
     */
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Same pattern as the private isoDateFormatWithDash, exposed publicly.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
}
