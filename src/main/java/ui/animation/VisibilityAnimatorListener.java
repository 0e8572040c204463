/*
 * Shows a view when a show animation starts and hides it when a hide animation ends, so it stays
 * visible throughout either animation.
 */
package ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final boolean show;
    public final View target;


    public VisibilityAnimatorListener(boolean show, View target) {
        this.show = show;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (!this.show) {
            // 4 is View.INVISIBLE, so the view keeps its layout space.
            this.target.setVisibility(4);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (this.show) {
            this.target.setVisibility(0);
        }
    }
}
