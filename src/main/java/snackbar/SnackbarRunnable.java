/*
 * Carries out one deferred snackbar step chosen by kind. Kind 0 measures how far the view's bottom
 * sits above the bottom of the height K_2.a reports for the context. When that gap is smaller than
 * gestureInsetBottom, it grows the bottom margin to make up the difference. Kind 1 dispatches the
 * dismiss. Any other kind starts the enter animation, either fade plus scale or a slide up from
 * below, and its listener calls onShown when it ends.
 */
package snackbar;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.internal.K_2;

/**
 * Applies the bottom gesture inset (0), dismisses the snackbar (1) or
 * animates its view in (any other kind).
 */
public final class SnackbarRunnable implements Runnable {
    /**
     * Selects the step in run(); only 0 and 1 are special, and every other value animates in.
     */
    public final int kind;
    @NonNull
    public final BaseSnackbar snackbar;

    public SnackbarRunnable(@NonNull BaseSnackbar snackbar, int kind) {
        this.kind = kind;
        this.snackbar = snackbar;
    }

    @Override
    public final void run() {
        BaseSnackbar snackbar = this.snackbar;
        View innerView;

        switch (kind) {
            case 0:
                // With no view or no context there is nothing to measure, so this step does
                // nothing.
                if (snackbar.view != null && snackbar.context != null) {
                    int screenHeight = K_2.a(snackbar.context).height();

                    int[] tempLocation = new int[2];
                    innerView = snackbar.view;

                    innerView.getLocationInWindow(tempLocation);

                    // Window y of the view's bottom edge: the top from getLocationInWindow plus
                    // the height.
                    int snackViewYAxisOnScreen =
                            tempLocation[1] + innerView.getHeight();

                    // Gap below the view with its current translation added back; a height of
                    // 2000, top 1900, view height 80 and translation 0 give 2000 - 1980 = 20.
                    int keypadHeight =
                            screenHeight - snackViewYAxisOnScreen + (int) snackbar.view
                                    .getTranslationY();

                    // A gap already at least gestureInsetBottom needs no margin change, so the
                    // inset is only recorded.
                    if (keypadHeight >= snackbar.gestureInsetBottom) {
                        snackbar.appliedInsetBottom = snackbar.gestureInsetBottom;
                    } else {
                        ViewGroup.LayoutParams viewParams =
                                snackbar.view.getLayoutParams();

                        // Without margin params the margin cannot change, so only a warning is
                        // logged and appliedInsetBottom is left as it was.
                        if (!(viewParams instanceof ViewGroup.MarginLayoutParams)) {
                            Log.w(BaseSnackbar.TAG, "Unable to apply gesture inset because layout" +
                                    " params are not MarginLayoutParams");
                        } else {
                            snackbar.appliedInsetBottom = snackbar.gestureInsetBottom;
                            ViewGroup.MarginLayoutParams marginParams
                                    = (ViewGroup.MarginLayoutParams) viewParams;


                            // Raises the margin by the shortfall: with inset 48, margin 0 and gap
                            // 20 the margin becomes 28, which gives a gap of 48 after layout.
                            marginParams.bottomMargin = snackbar.gestureInsetBottom +
                                    marginParams.bottomMargin - keypadHeight;
                            // The new margin takes effect only after a new layout pass.
                            snackbar.view.requestLayout();
                        }
                    }
                }
                break;
            case 1:
                // Dispatches the dismiss right away, with no exit animation.
                snackbar.dispatchDismiss();
                break;
            default:
                BaseSnackbar snackbar2 = this.snackbar;
                View geeky = snackbar2.view;
                // A null view skips the enter animation entirely, so onShown is never reached.
                if (geeky != null) {
                    if (geeky.getParent() != null) {
                        // Makes the view visible only if it is attached; the show handler left it
                        // INVISIBLE after attaching.
                        snackbar2.view.setVisibility(0);
                    }

                    // Fade mode fades alpha from 0 to 1 while scaling from 0.8 to 1, both over
                    // fadeInDuration in one AnimatorSet; listener kind 3 only calls onShown at the
                    // end.
                    if (snackbar2.view.getAnimationMode() == com.google.android.material.snackbar.Snackbar.ANIMATION_MODE_FADE) {
                        ValueAnimator
                                fadeInAnimator =
                                ValueAnimator.ofFloat(0F, 1F);

                        fadeInAnimator.setInterpolator(snackbar2.fadeInterpolator);
                        fadeInAnimator.addUpdateListener(new
                                    SnackbarAnimatorUpdater(snackbar2, 0, (byte) 0));


                        float scaleStart = 0.8F;
                        float scaleEnd = 1F;

                        ValueAnimator scaleAnimator =
                                ValueAnimator.ofFloat(scaleStart, scaleEnd);

                        scaleAnimator.setInterpolator(snackbar2.scaleInterpolator);
                        scaleAnimator.addUpdateListener(new
                                              SnackbarAnimatorUpdater(snackbar2, 1, (byte) 0));

                        AnimatorSet animatorGroup = new AnimatorSet();
                        animatorGroup.playTogether(fadeInAnimator, scaleAnimator);
                        animatorGroup.setDuration(snackbar2.fadeInDuration);
                        animatorGroup.addListener(new
                                          SnackbarAnimatorListener(snackbar2, 3));

                        animatorGroup.start();
                    } else {
                        // The starting offset is the height plus the bottom margin, for example 48
                        // + 16 = 64, so the view begins fully below its resting place.
                        int animState = snackbar2.view.getHeight();
                        ViewGroup.LayoutParams layoutParams = snackbar2.view.getLayoutParams();

                        boolean hasMarginLayoutParams =
                                layoutParams instanceof ViewGroup.MarginLayoutParams;

                        if (hasMarginLayoutParams) {
                            animState += ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
                        }

                        int positionAnimState = 0;

                        // Applying the offset before start keeps the first frame from showing the
                        // view at rest.
                        snackbar2.view.setTranslationY(animState);

                        ValueAnimator positionAnimator =
                                new ValueAnimator();

                        // Slides from that offset to 0 over enterDuration; listener kind 1 fades
                        // the content in during the slide and calls onShown at the end.
                        positionAnimator.setIntValues(animState, positionAnimState);
                        positionAnimator.setInterpolator(snackbar2.slideInterpolator);
                        positionAnimator.setDuration(snackbar2.enterDuration);
                        positionAnimator.addListener(new
                                             SnackbarAnimatorListener(snackbar2, 1));

                        // Updater kind 2 writes each int value to translationY.
                        positionAnimator.addUpdateListener(new
                                    SnackbarAnimatorUpdater(snackbar2, animState));

                        positionAnimator.start();
                    }
                }
                break;
        }
    }
}
