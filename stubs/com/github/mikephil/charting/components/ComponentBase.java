// Stand-in for MPAndroidChart's component base: what every chart component holds (shown, offsets, text style).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

/**
 * Whether a chart part is shown and how its text looks.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float yOffset = 5f;
    protected Typeface typeface = null;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = Utils.convertDpToPixel(yOffset);
    }

    public float getYOffset() {
        return this.yOffset;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextSize(float size) {
        this.textSize = Utils.convertDpToPixel(size);
    }

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return this.textColor;
    }
}
