/*
 * Reacts to the start and end of the snackbar's show and hide animations, chosen by kind. Across
 * this code, kind 0 ends a fade-out and kind 2 ends a slide-out, and both finish with
 * dispatchDismiss. Kind 1 ends a slide-in and kind 3 ends a fade-in, and both finish with onShown.
 * At the start, kind 1 fades the content views f and g in and kind 2 fades them out, while the
 * other kinds add nothing.
 */
package snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.SnackbarContentLayout;

/**
 * Listener for animators created by Snackbar.
 */
public final class SnackbarAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Picks the start and end behavior; values other than 0 to 2 get the default branches.
     */
    public final int kind;
    @NonNull
    public final BaseSnackbar snackbar;

    public SnackbarAnimatorListener(@NonNull BaseSnackbar snackbar, int kind) {
        this.kind = kind;
        this.snackbar = snackbar;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 0:
            case 2:
                // Hide animations end by dispatching the dismiss; the view's alpha or translation
                // is not reset here.
                snackbar.dispatchDismiss();
                break;
            case 1:
            default:
                // Show animations, and any unknown kind, end with onShown.
                snackbar.onShown();
                break;
        }

        return;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (kind) {
            case 1:
                SnackbarContentLayout contentLayout = snackbar.contentLayout;
                int duration = snackbar.enterDuration;
                int innerDuration = snackbar.fadeInDuration;

                // Start the actual content fade-in.
                contentLayout.f.setAlpha(0);

                // The content fade is delayed so it ends together with the enter slide: with
                // enterDuration 250 and fadeInDuration 150 it waits 100 ms and then runs for 150
                // ms.
                contentLayout
                        .f
                        .animate()
                        .alpha(1)
                        .setDuration(innerDuration)
                        .setInterpolator(contentLayout.h)
                        .setStartDelay(duration - innerDuration)
                        .start();

                // g is faded only while VISIBLE, so a hidden g is left untouched.
                if (contentLayout.g.getVisibility() == View.VISIBLE) {
                    contentLayout.g.setAlpha(0);

                    contentLayout
                                    .g
                                    .animate()
                                    .alpha(1)
                                    .setDuration(innerDuration)
                                    .setInterpolator(contentLayout.h)
                                    .setStartDelay(duration - innerDuration)
                                    .start();
                }
                break;
            case 2:
                SnackbarContentLayout contentLayout2 = snackbar.contentLayout;
                int duration2 = snackbar.fadeOutDuration;

                // Start actual content fade out.
                contentLayout2.f.setAlpha(1);

                // After the line above forces alpha to 1, the fade starts at once and lasts
                // fadeOutDuration, while the slide-out itself runs for enterDuration.
                contentLayout2
                                .f
                                .animate()
                                .alpha(0)
                                .setDuration(duration2)
                                .setInterpolator(contentLayout2.h)
                                .setStartDelay(0)
                                .start();

                if (contentLayout2.g.getVisibility() == View.VISIBLE) {
                    contentLayout2.g.setAlpha(1);

                    contentLayout2
                                    .g
                                    .animate()
                                    .alpha(0)
                                    .setDuration(duration2)
                                    .setInterpolator(contentLayout2.h)
                                    .setStartDelay(0)
                                    .start();
                }
                break;
            default:
                // Kinds other than 1 and 2 need no extra work at the start.
                super.onAnimationStart(animator);
                break;
        }
    }

    // The dismiss event is not used.
    public SnackbarAnimatorListener(@NonNull BaseSnackbar snackbar, int event, int kind) {
        // Both constructors set kind and snackbar the same way and differ only in the extra int.
        this.kind = kind;
        this.snackbar = snackbar;
    }
}
