package androidx.savedstate;

import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Static helpers that the app's Java and Kotlin code calls: view inflation, string joining,
 * formatted logging, null checks, and the collect-mode and module-name lookups of SavedStateUtils.
 */
public final class SavedStateHelpers {

    private SavedStateHelpers() {
    }

    /** Maps a collect mode read from the server to the app's mode value. */
    public static int mapCollectMode(Integer mode) {
        return SavedStateUtils.INSTANCE.mapCollectMode(mode);
    }

    /** Inflates a layout with the inflater of the parent's context. */
    public static View inflateView(ViewGroup parent, int layout, ViewGroup root, boolean attachToRoot) {
        return SavedStateUtils.INSTANCE.inflateView(parent, layout, root, attachToRoot);
    }

    /** Inflates a layout with the inflater of the parent's context; the parent must not be null. */
    public static View inflateViewChecked(ViewGroup parent, String parentName, int layout, ViewGroup root, boolean attachToRoot) {
        checkNotNullParameter(parent, parentName);
        return SavedStateUtils.INSTANCE.inflateViewChecked(parent, parentName, layout, root, attachToRoot);
    }

    /** Joins four strings. */
    public static String concatFour(String first, String second, String third, String fourth) {
        return SavedStateUtils.INSTANCE.concatFour(first, second, third, fourth);
    }

    /** Returns the value of an expression, which must not be null. */
    public static <T> T requireNotNullExpression(T value, String expression) {
        checkNotNullExpressionValue(value, expression);
        return value;
    }

    /** Checks that a parameter is not null. */
    public static void checkNotNullParameter(Object value, String parameterName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + parameterName);
        }
    }

    /** Logs a formatted message at debug level; count is the number of arguments used. */
    public static void logDebug(String format, int count, String tag, Object[] arguments) {
        SavedStateUtils.INSTANCE.logDebug(format, count, tag, arguments);
    }

    /** Logs a message formatted in the given locale at verbose level. */
    public static void logInfoLocalized(Object[] arguments, int count, Locale locale, String format, String tag) {
        SavedStateUtils.INSTANCE.logInfoLocalized(arguments, count, locale, format, tag);
    }

    /** Checks that the value of an expression is not null. */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** Logs a formatted warning. */
    public static void logWarn(String format, int count, String tag, Object[] arguments) {
        SavedStateUtils.INSTANCE.logWarn(format, count, tag, arguments);
    }

    /** Logs a warning formatted in the given locale. */
    public static void logWarnLocalized(Object[] arguments, int count, Locale locale, String format, String tag) {
        SavedStateUtils.INSTANCE.logWarnLocalized(arguments, count, locale, format, tag);
    }

    /** Logs a formatted message at verbose level. */
    public static void logInfo(String format, int count, String tag, Object[] arguments) {
        SavedStateUtils.INSTANCE.logInfo(format, count, tag, arguments);
    }

    /** Returns the name of a module or screen from its number. */
    public static String getModuleName(int id) {
        return SavedStateUtils.INSTANCE.getModuleName(id);
    }
}
