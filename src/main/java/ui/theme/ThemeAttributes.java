package ui.theme;

import android.content.Context;
import android.util.TypedValue;

/** Looks up attribute values in a context's theme. */
public abstract class ThemeAttributes {

    /** Returns the attribute's value in the theme, or null when the theme does not set it. */
    public static TypedValue resolve(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    public static TypedValue findAttribute(Context context, int attrId) {
        return resolve(context, attrId);
    }

    /** Like resolve, but a missing value throws, naming the component that needs it. */
    public static TypedValue findViewAttribute(Context context, String componentName, int attrId) {
        TypedValue typedValue = resolve(context, attrId);
        if (typedValue == null) {
            throw new IllegalArgumentException(String.format(
                    "%s requires a value for the %s attribute to be set in your app theme.",
                    componentName, context.getResources().getResourceName(attrId)));
        }
        return typedValue;
    }

    /** The theme's boolean value of the attribute, or defaultValue when it is not a set boolean. */
    public static boolean resolveBoolean(Context context, int attrId, boolean defaultValue) {
        TypedValue typedValue = resolve(context, attrId);
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        return defaultValue;
    }
}
