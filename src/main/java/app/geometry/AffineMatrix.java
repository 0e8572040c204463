/*
 * Holds six mutable public double fields, all zero until assigned.
 */
package app.geometry;

public final class AffineMatrix {
    public double scaleX;
    public double skewY;
    public double skewX;
    public double scaleY;
    public double translateX;
    public double translateY;
}
