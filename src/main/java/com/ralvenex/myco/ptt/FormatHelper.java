/*
 * Static wrappers around platform calls for time zones, HTML text, locales and date-format
 * capitalization, plus a helper that unwraps an optional integer as a boxed object.
 */
package com.ralvenex.myco.ptt;

import android.icu.text.DateFormat;
import android.icu.text.DisplayContext;
import android.icu.util.TimeZone;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

import java.util.Locale;
import java.util.Optional;

public abstract class FormatHelper {

    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT);
    }

    /**
     * Returns the contained value, or 0 when the Optional is empty, typed as Object, so callers
     * must cast it to Integer, as PttCall.create does.
     */
    public static Object getOrZero(Optional<Integer> index) {
        return index.orElse(0);
    }

    public static Locale getDefaultFormatLocale() {
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    public static Locale getFirstLocale(LocaleList list) {
        return list.get(0);
    }

    /**
     * Sets the standalone capitalization context, which governs how words in the formatted text
     * are capitalized when they appear without surrounding text.
     */
    public static void setStandaloneCapitalization(DateFormat dateFormat) {
        dateFormat.setContext(DisplayContext.CAPITALIZATION_FOR_STANDALONE);
    }
}
