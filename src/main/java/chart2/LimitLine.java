/*
 * Data for a labelled limit marker on a chart: the limit value, the label text and position, line
 * width, dash effect, colours and an optional icon.
 */
package chart2;

import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

public final class LimitLine {
    public String label;
    public int labelPosition;
    public float limit;
    public final float lineWidth;
    public final DashPathEffect dashPathEffect;
    public int textColor;
    public int lineColor;
    public Drawable icon;

    public LimitLine() {
        labelPosition = 3;
        // The no-argument constructor leaves limit and the final lineWidth as NaN, so a marker
        // built this way has no value until limit is assigned, and its width stays NaN.
        limit = Float.NaN;
        lineWidth = Float.NaN;
        dashPathEffect = null;
        textColor = 1122867;
        lineColor = 1122867;
        icon = null;
    }

    public LimitLine(String label, int lineColor, int position, float limitValue, float width, DashPathEffect dashPathEffect, int textColor) {
        icon = null;
        this.label = label;
        this.lineColor = lineColor;
        labelPosition = position;
        limit = limitValue;
        lineWidth = width;
        this.dashPathEffect = dashPathEffect;
        this.textColor = textColor;
    }
}
