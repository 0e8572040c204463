/*
 * Runs a snackbar's show and hide steps for messages whose obj is the BaseSnackbar: what 0 shows
 * it, what 1 hides it with arg1 as the dismiss event, and any other what is left unhandled.
 * Showing attaches the view once, gives CoordinatorLayout params a
 * BaseTransientBottomBar.Behavior, and then either animates in or waits for layout. Hiding skips
 * animation when a spoken-feedback accessibility service is enabled or the view is not visible.
 * Otherwise it fades or slides the view out, and the animator listener calls dispatchDismiss at
 * the end.
 */
package snackbar;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.util.List;

/**
 * Handles the show (0) and dismiss (1) messages of a {@link BaseSnackbar}.
 */
public final class SnackbarMessageHandler implements Handler.Callback {
    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        // Returning false lets the Handler fall back to its own handleMessage for other codes.
        switch (msg.what) {
            default:
                return false;
            case 0:
                BaseSnackbar snackbar = ((BaseSnackbar) msg.obj);
                SnackbarView innerView = snackbar.view;

                // The attach block runs only for a view with no parent, so a repeated show message
                // does not add the view twice.
                if (innerView.getParent() == null) {
                    ViewGroup.LayoutParams lp = innerView.getLayoutParams();

                    // Only CoordinatorLayout layout params can carry a Behavior; any other params
                    // get none.
                    if (lp instanceof CoordinatorLayout.LayoutParams) {
                        BaseTransientBottomBar
                                .Behavior behavior =
                                new BaseTransientBottomBar.Behavior();

                        // Points the behavior's o holder at the snackbar's shared SnackbarHolder
                        // and sets its g field to an OnDismissListener for this snackbar.
                        SnackbarBehaviorHolder behaviorHolder = behavior.o;
                        behaviorHolder.snackbarRef = snackbar.snackbarHolder;
                        behavior.g = new
                                         OnDismissListener(snackbar);

                        CoordinatorLayout.LayoutParams
                                params =
                                (CoordinatorLayout.LayoutParams) lp;

                        params.setBehavior(behavior);
                        // insetEdge BOTTOM lets the CoordinatorLayout move siblings that dodge the
                        // bottom edge out of the snackbar's way.
                        params.insetEdge = Gravity.BOTTOM;
                    }

                    // p is true only while addView runs and is reset straight after.
                    innerView.p = true;
                    snackbar.container.addView(innerView);
                    innerView.p = false;

                    // prepareView runs once the view has a parent, then the view is hidden so
                    // nothing shows before the enter animation makes it visible.
                    snackbar.prepareView();

                    innerView.setVisibility(View.INVISIBLE);
                }

                // Animating needs a laid-out view; a view not yet laid out only sets
                // waitingForLayout, and no animation is started here.
                if (ViewCompat.isLaidOut(innerView)) {
                    snackbar.animateViewIn();
                } else {
                    snackbar.waitingForLayout = true;
                }

                return true;
            case 1:
                final BaseSnackbar snackbar2 = ((BaseSnackbar) msg.obj);
                // The event code travels in arg1 and is handed to the exit listener.
                int event = msg.arg1;
                AccessibilityManager am = snackbar2.accessibilityManager;

                if (am != null) {
                    // If touch exploration is enabled don't animate away until the user is
                    // finished
                    // with it
                    List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                    // A null list is treated like an enabled spoken service, so the snackbar is
                    // dismissed at once with no exit animation.
                    if (services == null || !services.isEmpty()) {
                        snackbar2.dispatchDismiss();
                        return true;
                    }
                }

                final SnackbarView outerView = snackbar2.view;

                // A view that is not VISIBLE, such as one hidden at attach time and never animated
                // in, goes straight to dispatchDismiss.
                if (outerView.getVisibility() == View.VISIBLE) {
                    if (outerView.getAnimationMode() ==
                            com.google.android.material.snackbar.Snackbar.ANIMATION_MODE_FADE) {
                        // The fade exit runs alpha from 1 to 0 over fadeOutDuration; listener kind
                        // 0 calls dispatchDismiss when it ends.
                        ValueAnimator animator =
                                ValueAnimator.ofFloat(1F, 0F);

                        animator.setInterpolator(snackbar2.fadeInterpolator);
                        animator.addUpdateListener(new SnackbarAnimatorUpdater(snackbar2, 0, (byte) 0));
                        animator.setDuration(snackbar2.fadeOutDuration);
                        animator.addListener(new
                                             SnackbarAnimatorListener(snackbar2, event, 0));

                        animator.start();
                    } else {
                        ValueAnimator animator =
                                new ValueAnimator();

                        // The slide distance is the height plus the bottom margin, for example 48
                        // + 16 = 64, so the view ends fully below its resting spot; it animates
                        // from 0 to that value over enterDuration.
                        int animState = outerView.getHeight();
                        ViewGroup.LayoutParams lp =
                                outerView.getLayoutParams();

                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            animState += ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
                        }

                        int startValue = 0;

                        animator.setIntValues(startValue, animState);
                        animator.setInterpolator(snackbar2.slideInterpolator);
                        animator.setDuration(snackbar2.enterDuration);
                        animator.addListener(new
                                             SnackbarAnimatorListener(snackbar2,
                                                                      event, 2));

                        // Kind 3 falls to the translation branch of SnackbarAnimatorUpdater;
                        // listener kind 2 fades the content out at the start and dismisses at the
                        // end.
                        animator.addUpdateListener(new
                                             SnackbarAnimatorUpdater(snackbar2,
                                                                     3, (byte) 0));

                        animator.start();
                    }
                } else {
                    snackbar2.dispatchDismiss();
                }

                // Every show or hide message counts as handled.
                return true;
        }
    }
}
