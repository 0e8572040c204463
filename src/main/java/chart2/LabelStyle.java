/*
 * Common text styling for chart components: enabled flag, x and y offsets, typeface, size and
 * colour, whose defaults subclasses override in their constructors.
 */
package chart2;

import android.graphics.Color;
import android.graphics.Typeface;

import utils.ChartDefaults;

public abstract class LabelStyle {

    public boolean enabled = true;

    public float xOffset = 5f;

    public float yOffset = 5f;

    public Typeface typeface = null;

    public float textSize = ChartDefaults.convertDpToPixel(10f);

    public int textColor = Color.BLACK;
}
