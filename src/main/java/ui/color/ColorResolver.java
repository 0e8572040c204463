/*
 * Static helpers that turn theme attributes into colour ints and blend a colour over a background
 * at reduced opacity.
 */
package ui.color;

import ui.theme.ThemeAttributes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ColorResolver {

    /**
     * A found attribute that references a resource is resolved through ContextCompat, and
     * otherwise its raw data is used. A missing attribute returns colorId as the fallback.
     */
    public static int resolveThemeColor(Context context, int resId, int colorId) {
        TypedValue typedValue = ThemeAttributes.findAttribute(context, resId);
        Integer value = null;
        if (typedValue != null) {
            value = typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
        }

        return value != null ? value : colorId;
    }

    /**
     * Looks up the attribute under the view class's canonical name. There is no fallback, so the
     * lookup must find one.
     */
    public static int getViewColor(View view, int id) {
        Context context = view.getContext();

        String qn = view.getClass().getCanonicalName();

        TypedValue typedValue = ThemeAttributes.findViewAttribute(view.getContext(), qn, id);
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    /**
     * Scales blendColor's alpha by opacity before compositing. An opaque colour at opacity 0.5
     * gets alpha round(255 × 0.5) = 128.
     */
    public static int blendColorWithAlpha(float opacity, int backgroundColor, int blendColor) {
        return ColorUtils.compositeColors(
                ColorUtils.setAlphaComponent(blendColor, Math.round(Color.alpha(blendColor) * opacity)),
                backgroundColor
        );
    }

}
