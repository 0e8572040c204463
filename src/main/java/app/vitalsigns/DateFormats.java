/*
 * Holds shared date and time patterns and a helper that keeps Android autofill away from an
 * EditText.
 */
package app.vitalsigns;

import android.os.Build;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;

public abstract class DateFormats {
    public static final SimpleDateFormat timeFormat;
    public static final SimpleDateFormat dateFormat;

    static {
        new SimpleDateFormat("HH:mm");
        // Packs hours, minutes and seconds with no separators, so 14:05:09 becomes 140509.
        timeFormat = new SimpleDateFormat("HHmmss");
        new SimpleDateFormat("yyyyMMddHHmmss");
        new SimpleDateFormat("yyyy-MM-dd");
        // Two-digit day, two-digit month and four-digit year joined by dashes, day first.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        new SimpleDateFormat("dd-MM");
        new SimpleDateFormat("yyyy-MM-dd HH:mm");
        new SimpleDateFormat("dd-MM-yyyy HH:mm");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static void configureEditText(EditText editText) {
        // Autofill is turned off for the field on API 26 and above. Older devices leave it unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
    }
}
