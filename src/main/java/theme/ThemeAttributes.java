package theme;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads attribute values from a context's theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The theme's value of attr, or null when the theme does not set it. */
    public static final TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static final TypedValue findAttribute(Context context, int attr) {
        return resolve(context, attr);
    }

    /** The theme's value of attr, which a view of the named class needs: missing, it throws. */
    public static final TypedValue findViewAttribute(Context context, String className, int attr) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the attribute 0x%2$08x to be set in the app theme.", className, attr));
        }
        return value;
    }

    /** The theme's boolean value of attr, or defaultValue when the theme does not set it. */
    public static final boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = resolve(context, attr);
        return value != null && value.type == TypedValue.TYPE_INT_BOOLEAN ? value.data != 0 : defaultValue;
    }
}
