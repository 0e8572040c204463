/*
 * Ties one animation run to a fixed pair of views. On every frame it passes the animator's
 * animated fraction to SlidingTabIndicator.updateIndicatorPosition, which moves the indicator
 * between startView and endView. animateIndicatorToPosition creates a new instance for each
 * target.
 */
package tabs;

import android.animation.ValueAnimator;
import android.view.View;

public final class IndicatorAnimatorUpdate implements ValueAnimator.AnimatorUpdateListener {
   public final SlidingTabIndicator indicator;
   public final View startView;
   public final View endView;

   public IndicatorAnimatorUpdate(SlidingTabIndicator indicator, View startView, View endView) {
      this.indicator = indicator;
      this.startView = startView;
      this.endView = endView;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      float fraction = animator.getAnimatedFraction();
      SlidingTabIndicator target = this.indicator;
      target.updateIndicatorPosition(this.startView, this.endView, fraction);
   }
}
