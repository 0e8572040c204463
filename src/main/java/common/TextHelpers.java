package common;

import android.widget.TextView;

import java.util.Locale;

import app.archive.Logger2;

/**
 * Formats text into views and logs messages made of a prefix and a text.
 */
public final class TextHelpers {
    private TextHelpers() {
    }

    /**
     * Sets the view's text to the format filled with the first count arguments.
     */
    public static void setFormattedText(Object[] args, int count, String format, TextView view) {
        Object[] used = new Object[Math.min(count, args.length)];
        System.arraycopy(args, 0, used, 0, used.length);
        view.setText(String.format(Locale.getDefault(), format, used));
    }

    public static void logJoined(String prefix, String text, String tag) {
        Logger2.error(tag, prefix + text);
    }

    public static void logJoinedWarn(String prefix, String text, String tag) {
        Logger2.warn(tag, prefix + text);
    }
}
