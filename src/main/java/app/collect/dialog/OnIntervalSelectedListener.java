/*
 * Callback that receives the interval and duration after the interval dialog is confirmed.
 */
package app.collect.dialog;

public interface OnIntervalSelectedListener {
    void onIntervalSelected(int intervalSeconds, int durationSeconds);
}
