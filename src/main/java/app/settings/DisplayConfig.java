/*
 * Reads these values once, in the constructor, from the given Context's theme and resources into
 * final fields. columnCount, rowCount and gridSpacing hold color ints from the elevation overlay,
 * overlay accent and surface attributes, and each is read with 0 as the last argument.
 */
package app.settings;

import android.content.Context;

import com.dorsaza.app.digistatmobile.R;

import ui.color.ColorResolver;
import ui.theme.ThemeAttributes;

/** Reads a boolean theme attribute, three theme colors and the display density. */
public final class DisplayConfig {

    /**
     * Math.round of 5.1000000000000005 gives the long 5, so the constant is 5.
     */
    public static final int DEFAULT_SCALE = (int) Math.round(5.1000000000000005);

    public final boolean isEnabled;
    public final int columnCount;
    public final int rowCount;
    public final int gridSpacing;
    public final float density;

    public DisplayConfig(Context context) {
        this.isEnabled = ThemeAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.columnCount = ColorResolver.resolveThemeColor(context, R.attr.elevationOverlayColor, 0);
        this.rowCount = ColorResolver.resolveThemeColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.gridSpacing = ColorResolver.resolveThemeColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
