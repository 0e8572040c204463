/*
 * Keeps an animated drawable's tint in step with the owner's color list p: at animation start the
 * drawable gets one fixed color, and at the end it gets the whole list back. Both steps are
 * skipped while p is null.
 */
package com.google.android.material.checkbox;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

public final class a_2 extends Animatable2Compat.AnimationCallback {

    public final c a;

    public a_2(c owner) {
        this.a = owner;
    }

    @Override
    public final void onAnimationStart(Drawable drawable) {
        super.onAnimationStart(drawable);
        c owner = a;
        ColorStateList tintList = owner.p;

        if (tintList != null) {
            // If no entry of p matches t, getColorForState returns p's default color, so some tint
            // is always set here.
            int animateFromColor = tintList.getColorForState(owner.t, tintList.getDefaultColor());
            DrawableCompat.setTint(drawable, animateFromColor);
        }
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        super.onAnimationEnd(drawable);
        ColorStateList tintList = a.p;

        if (tintList != null) {
            DrawableCompat.setTintList(drawable, tintList);
        }
    }

}
