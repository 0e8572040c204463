/*
 * Text view that applies a text appearance and then also applies a line height read from that
 * appearance style, unless the theme's textAppearanceLineHeightEnabled attribute is false.
 * resolveDimension does the lookup and follows theme attribute references down to a pixel size.
 */
package app.ui.text;

import com.dorsaza.app.digistatmobile.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import styleables.StyleableIds;

import ui.theme.ThemeAttributes;

public final class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Returns the first non-negative dimension found at the given indices, resolving theme attribute references
    public static int resolveDimension(final Context context, final TypedArray appearance, final int... indices) {
        int dimension = -1;
        // Stops at the first index that yields a non-negative size; an empty index list, or no
        // match, returns -1.
        for (int i = 0; i < indices.length && dimension < 0; i++) {
            final int index = indices[i];
            final TypedValue typedValue = new TypedValue();
            // Type 2 is TypedValue.TYPE_ATTRIBUTE: the style points at a theme attribute, so data
            // holds that attribute's id and is resolved against the current theme.
            if (appearance.getValue(index, typedValue) && typedValue.type == 2) {
                final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                dimension = styledAttributes.getDimensionPixelSize(0, -1);
                styledAttributes.recycle();
            } else {
                dimension = appearance.getDimensionPixelSize(index, -1);
            }
        }
        return dimension;
    }

    @Override
    public final void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);
        if (ThemeAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            final TypedArray appearance = context.getTheme().obtainStyledAttributes(resId, StyleableIds.attrIds23);
            // Tries index 1 of attrIds23 first, then index 2. For example, if index 1 is unset and
            // index 2 resolves to 24px, the line height becomes 24.
            final int lineHeight = resolveDimension(getContext(), appearance, 1, 2);
            appearance.recycle();
            if (lineHeight >= 0) {
                this.setLineHeight(lineHeight);
            }
        }
    }
}
