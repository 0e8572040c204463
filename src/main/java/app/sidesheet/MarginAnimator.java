/*
 * Animation listener that, on each frame, writes an interpolated margin into a sibling's layout
 * params through the behavior's f helper.
 */
package app.sidesheet;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

import animation.InterpolationUtil;

import app.ui.util2.FileUtils;

public final class MarginAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final ViewGroup.MarginLayoutParams params;
    public final SideSheetBehavior behavior;
    public final int targetMargin;
    public final View view;

    public MarginAnimator(SideSheetBehavior sideSheetBehavior, ViewGroup.MarginLayoutParams marginLayoutParams, int margin, View view) {
        behavior = sideSheetBehavior;
        params = marginLayoutParams;
        targetMargin = margin;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        FileUtils edgeHelper = behavior.f;
        // The fraction is interpolated with targetMargin and 0 as endpoints. Since params is
        // changed in place, requestLayout is needed to apply it.
        int currentMargin = InterpolationUtil.lerp(animator.getAnimatedFraction(), targetMargin, 0);
        edgeHelper.setSiblingMargin(params, currentMargin);
        view.requestLayout();
    }
}
