// Stand-in for MPAndroidChart's gesture listener interface.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Told of the touch gestures on a chart.
 */
public interface OnChartGestureListener {

    void onChartSingleTapped(MotionEvent me);
}
