/*
 * Applies each animation frame's value to the snackbar view: kind 0 sets alpha, kind 1 sets both
 * scales, and any other kind sets translationY. The animator must produce floats for kinds 0 and 1
 * and ints otherwise, because getAnimatedValue is cast to match and a wrong type throws
 * ClassCastException.
 */
package snackbar;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

/**
 * Updates an animator created by Snackbar.
 */
public final class SnackbarAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    @NonNull
    public final BaseSnackbar snackbar;

    public SnackbarAnimatorUpdater(@NonNull BaseSnackbar snackbar, int kind, byte unused) {
        this.kind = kind;
        this.snackbar = snackbar;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        BaseSnackbar snackbar = this.snackbar;

        switch (kind) {
            case 0:
                float alpha = (float) animator.getAnimatedValue();
                snackbar.view.setAlpha(alpha);
                break;
            case 1:
                float scale = (float) animator.getAnimatedValue();
                snackbar.view.setScaleX(scale);
                snackbar.view.setScaleY(scale);
                break;
            case 2:
            default:
                // Translation values arrive as ints from setIntValues and are widened to float for
                // setTranslationY.
                int translationY = (int) animator.getAnimatedValue();

                snackbar.view.setTranslationY((float) translationY);
                break;
        }
    }

    // Translation updater; the start value is not used.
    public SnackbarAnimatorUpdater(@NonNull BaseSnackbar snackbar, int startValue) {
        // Kind is fixed at 2, so this constructor always builds a translation updater.
        this.kind = 2;
        this.snackbar = snackbar;
    }
}
