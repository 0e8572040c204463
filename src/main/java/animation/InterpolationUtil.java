package animation;

/**
 * Linear interpolation between two values by an animation fraction.
 */
public final class InterpolationUtil {

    private InterpolationUtil() {
    }

    /** The value a fraction of the way from start to end. */
    public static final float lerp(float fraction, float start, float end) {
        return start + fraction * (end - start);
    }

    /** The value a fraction of the way from start to end, rounded to the nearest integer. */
    public static final int lerp(float fraction, int start, int end) {
        return start + Math.round(fraction * (end - start));
    }

    /**
     * Maps fraction from the range [fromFraction, toFraction] onto [start, end]; below the range it
     * gives start and above it end.
     */
    public static final float mapRange(float start, float end, float fromFraction, float toFraction, float fraction) {
        if (fraction < fromFraction) {
            return start;
        }
        if (fraction > toFraction) {
            return end;
        }
        return lerp((fraction - fromFraction) / (toFraction - fromFraction), start, end);
    }
}
