// Stand-in for MPAndroidChart's pie entry: one slice value.
package com.github.mikephil.charting.data;

/**
 * One slice of a pie chart; its value is the entry's y.
 */
public class PieEntry extends Entry {

    public PieEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
