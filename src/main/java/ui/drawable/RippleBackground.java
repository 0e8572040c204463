/*
 * Builds a ripple drawable whose ripple is limited to an oval mask inset by the given number of
 * pixels on each side. The ripple color comes from the theme's colorControlHighlight attribute,
 * with transparent as the fallback, so an unresolved attribute gives a ripple that cannot be seen.
 */
package ui.drawable;

import com.dorsaza.app.digistatmobile.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.core.content.ContextCompat;

import ui.theme.ThemeAttributes;

public abstract class RippleBackground {
    public static Drawable createRippleDrawable(Context context, @Px int i) {
        return buildRippleDrawable(context, i);
    }

    @DoNotInline
    private static Drawable buildRippleDrawable(@NonNull Context context, @Px int i) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // -1 is opaque white; a mask only uses its alpha, so the ripple shows across the whole
        // oval.
        gradientDrawable.setColor(-1);
        gradientDrawable.setShape(GradientDrawable.OVAL);
        InsetDrawable insetDrawable = new InsetDrawable(gradientDrawable, i, i, i, i);
        ColorStateList transparent = ColorStateList.valueOf(Color.TRANSPARENT);

        // ripple color from the theme attribute, transparent if not resolved
        TypedValue typedValue = ThemeAttributes.resolve(context, R.attr.colorControlHighlight);
        ColorStateList valueOf = null;
        if (typedValue != null) {
            // A non-zero resource id points to a color resource that may be a state list;
            // otherwise data holds the color value itself.
            if (typedValue.resourceId != 0) {
                valueOf = ContextCompat.getColorStateList(context, typedValue.resourceId);
            } else {
                valueOf = ColorStateList.valueOf(typedValue.data);
            }
        }
        if (valueOf == null) {
            valueOf = transparent;
        }

        // The null content layer means only the ripple is drawn, clipped to the inset oval mask.
        return new RippleDrawable(valueOf, null, insetDrawable);
    }
}
