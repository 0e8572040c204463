package chart;

/**
 * A point of a drawn curve: x is the time and y the value.
 */
public final class ChartPoint {
    public final double x;
    public final double y;

    public ChartPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
