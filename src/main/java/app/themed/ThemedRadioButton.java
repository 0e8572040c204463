/*
 * Radio button that can tint its button with colors derived from the theme attributes
 * colorControlActivated, colorOnSurface and colorSurface. setUseMaterialThemeColors stores the
 * choice and either applies the tint or removes it. onAttachedToWindow reapplies the tint when the
 * flag is on and no button tint is present. The tint list is built lazily on first use and cached
 * in tintList.
 */
package app.themed;

import com.dorsaza.app.digistatmobile.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import ui.color.ColorResolver;

public final class ThemedRadioButton extends AppCompatRadioButton {
    public ColorStateList tintList;
    public boolean materialThemeColors;
    /**
     * Each row pairs two state attributes, where a positive id means required and a negative id
     * means absent. That gives four combinations, matched by index against the color array built
     * below.
     */
    public static final int[][] STATE_COLORS = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};

    public ThemedRadioButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built only on the first call; later calls return the cached list even if the theme
        // changes.
        if (this.tintList == null) {
            int[] iArr = new int[4];
            int viewColor = ColorResolver.getViewColor(this, R.attr.colorControlActivated);
            int viewColor2 = ColorResolver.getViewColor(this, R.attr.colorOnSurface);
            int viewColor3 = ColorResolver.getViewColor(this, R.attr.colorSurface);
            // Colors line up with STATE_COLORS by index, each combined with colorSurface. The
            // first uses colorControlActivated at factor 1.0. The second uses colorOnSurface at
            // 0.54, and the last two use colorOnSurface at 0.38.
            iArr[0] = ColorResolver.blendColorWithAlpha(1.0f, viewColor3, viewColor);
            iArr[1] = ColorResolver.blendColorWithAlpha(0.54f, viewColor3, viewColor2);
            iArr[2] = ColorResolver.blendColorWithAlpha(0.38f, viewColor3, viewColor2);
            iArr[3] = ColorResolver.blendColorWithAlpha(0.38f, viewColor3, viewColor2);
            this.tintList = new ColorStateList(STATE_COLORS, iArr);
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps a tint already set elsewhere from being replaced on attach.
        if (this.materialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean z) {
        this.materialThemeColors = z;
        if (z) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing null removes any button tint, including one set by other code.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
