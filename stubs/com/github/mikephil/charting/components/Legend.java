// Stand-in for MPAndroidChart's legend: the entries and where and how they are laid out.
package com.github.mikephil.charting.components;

/**
 * The chart's legend; custom entries replace the ones taken from the data.
 */
public class Legend extends ComponentBase {

    /** The shape drawn beside a label. */
    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }

    /** Where the legend sits horizontally. */
    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    /** Where the legend sits vertically. */
    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    /** Whether the entries run in a row or a column. */
    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    /** Whether the form is drawn left or right of the label. */
    public enum LegendDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    private LegendEntry[] entries = new LegendEntry[]{};
    private boolean isLegendCustom = false;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendDirection direction = LegendDirection.LEFT_TO_RIGHT;
    private LegendForm form = LegendForm.SQUARE;
    private float yEntrySpace = 0f;
    private boolean wordWrapEnabled = false;

    public LegendEntry[] getEntries() {
        return this.entries;
    }

    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
        this.isLegendCustom = true;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return this.verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        this.horizontalAlignment = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        this.verticalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        this.orientation = value;
    }

    public void setDirection(LegendDirection value) {
        this.direction = value;
    }

    public void setForm(LegendForm shape) {
        this.form = shape;
    }

    public void setYEntrySpace(float space) {
        this.yEntrySpace = space;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }
}
