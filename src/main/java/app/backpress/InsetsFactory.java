package app.backpress;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/**
 * Stateless helpers that build {@link WindowInsetsAnimation} objects.
 */
public abstract class InsetsFactory {


    /** bounds of an insets animation. */
    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) { return new WindowInsetsAnimation.Bounds(lowerBound, upperBound); }

    /** an insets animation for the given types, interpolator and duration. */
    public static WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) { return new WindowInsetsAnimation(typeMask, interpolator, durationMillis); }

    /**
     * Abstract only so it cannot be instantiated; every member is static. These constructors exist
     * from API level 30, so callers need a guard on lower levels.
     */
    public static void noOp() {};
}
