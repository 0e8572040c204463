// Stand-in for MPAndroidChart's highlighter interface: finds the value at a touch position.
package com.github.mikephil.charting.highlight;

/**
 * Turns a touch position into the highlighted value, or null.
 */
public interface IHighlighter {

    Highlight getHighlight(float x, float y);
}
