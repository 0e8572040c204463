/*
 * Chart description label holding text, an alignment and an optional LabelLayout renderer, with an
 * 8dp text size replacing the 10dp LabelStyle default.
 */
package chart2;

import android.graphics.Paint;

import utils.ChartDefaults;
import utils.LabelLayout;

public final class Description extends LabelStyle {

    public LabelLayout renderer;

    public String text = "Description Label";

    public Paint.Align textAlign = Paint.Align.RIGHT;

    public Description() {
        this.textSize = ChartDefaults.convertDpToPixel(8f);
    }
}
