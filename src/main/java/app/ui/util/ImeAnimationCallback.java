/*
 * Makes a view follow the keyboard's animation instead of jumping to its new position. onPrepare
 * records the view's on-screen Y before the layout changes. onStart reads the new Y and translates
 * the view by the difference, so it first appears where it was. onProgress moves that translation
 * toward zero by the keyboard animation's interpolated fraction, and onEnd sets it to zero. The
 * three Y-related fields carry state between these calls, so the callbacks must come in that
 * order.
 */
package app.ui.util;

import android.view.View;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import animation.InterpolationUtil;

public final class ImeAnimationCallback extends WindowInsetsAnimationCompat.Callback {
    public int startY;
    public final View view;
    public int animOffset;
    public final int[] location = new int[2];

    public ImeAnimationCallback(View view) {
        // Dispatch mode 0 is DISPATCH_MODE_STOP, so the animation is not passed on to child views.
        super(0);
        this.view = view;
    }

    @Override
    public final void onEnd(WindowInsetsAnimationCompat windowInsetsAnimationCompat) {
        this.view.setTranslationY(0.0F);
    }

    @Override
    public final void onPrepare(WindowInsetsAnimationCompat windowInsetsAnimationCompat) {
        View view = this.view;
        int[] location = this.location;
        view.getLocationOnScreen(location);
        this.startY = location[1];
    }

    @Override
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat windowInsetsAnimationCompat, WindowInsetsAnimationCompat.BoundsCompat bounds) {
        View view = this.view;
        int[] location = this.location;
        view.getLocationOnScreen(location);
        int endY = location[1];
        // For example, startY 1500 and endY 900 give an offset of 600, so the view is pushed down
        // 600 pixels to its old spot before it glides up.
        this.animOffset = this.startY - endY;
        view.setTranslationY((float) this.animOffset);
        return bounds;
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat windowInsetsCompat, List<WindowInsetsAnimationCompat> runningAnimations) {
        for (WindowInsetsAnimationCompat animation : runningAnimations) {
            // Only the keyboard animation moves the view
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                float offset = InterpolationUtil.lerp(animation.getInterpolatedFraction(), this.animOffset, 0);
                this.view.setTranslationY(offset);
                break;
            }
        }

        return windowInsetsCompat;
    }
}
