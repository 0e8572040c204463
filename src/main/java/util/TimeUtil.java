package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text in the form the app's SQLite tables store and compare.
 */
public final class TimeUtil {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimeUtil() {
    }

    /**
     * @return the current local date and time, for example "2024-03-01 14:05:09".
     */
    public static String currentDateTime() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }
}
