package app.sensor;

/**
 * A pair of tilt angles read from the accelerometer: x the pitch and y the roll.
 */
public final class Angles {
    public float x;
    public float y;

    public Angles(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
