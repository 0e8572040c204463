package chart;

import java.util.ArrayDeque;

/**
 * A point in chart values or pixels, taken from a small pool so that drawing allocates little.
 */
public final class PointD {
    private static final ArrayDeque<PointD> POOL = new ArrayDeque<>();

    public double x;
    public double y;

    private PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A pooled point set to x and y, or a new one when the pool is empty.
     */
    public static PointD getInstance(double x, double y) {
        PointD point;
        synchronized (POOL) {
            point = POOL.poll();
        }
        if (point == null) {
            return new PointD(x, y);
        }
        point.x = x;
        point.y = y;
        return point;
    }

    /**
     * Gives the point back to the pool; the caller must not use it afterwards.
     */
    public static void recycleInstance(PointD point) {
        synchronized (POOL) {
            POOL.push(point);
        }
    }

    @Override
    public String toString() {
        return "PointD(" + this.x + ", " + this.y + ")";
    }
}
