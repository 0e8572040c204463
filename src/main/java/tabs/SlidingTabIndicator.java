/*
 * Lays out tab views in a row, then positions the TabLayout's drawable t across them and draws it.
 * Its horizontal bounds come either straight from one child through updateIndicatorForPosition, or
 * frame by frame between two children through N's updateIndicatorBounds, driven by a ValueAnimator
 * and IndicatorAnimatorUpdate. draw then sets the vertical bounds from G. The field f records the
 * position the indicator was last sent to, and onLayout treats -1 as unset; left and right edges
 * of -1 mark a hidden indicator.
 */
package tabs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import app.util.MultiHandler;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.tabs.TabLayout;

public final class SlidingTabIndicator extends LinearLayout {
   public static final int ZERO;
   public final TabLayout tabLayout;
   public ValueAnimator indicatorAnimator;
   public int lastLayoutDirection;

   static {
      ZERO = 0;
   }

   public SlidingTabIndicator(TabLayout tabLayout, Context context) {
      super(context);
      this.tabLayout = tabLayout;
      this.lastLayoutDirection = -1;
      // View groups skip their own drawing by default; clearing the flag lets the overridden draw
      // run so the indicator is painted.
      this.setWillNotDraw(false);
   }

   /**
    * Snaps only when c0 is 0, the idle scroll state that TabPageChangeListener writes there, or
    * when both edges are -1, the hidden marker set by updateIndicatorPosition. Vertical bounds are
    * kept, and f records the position.
    */
   public final void updateIndicatorForPosition(int position) {
      if (this.tabLayout.c0 == 0 || this.tabLayout.getTabSelectedIndicator().getBounds().left == -1 && this.tabLayout.getTabSelectedIndicator().getBounds().right == -1) {
         View selectedView = this.getChildAt(position);
         Drawable indicator = this.tabLayout.t;
         RectF bounds = MultiHandler.getTabBounds(this.tabLayout, selectedView);
         indicator.setBounds((int)bounds.left, indicator.getBounds().top, (int)bounds.right, indicator.getBounds().bottom);
         this.tabLayout.f = position;
      }

   }

   public final void setIndicatorHeight(int height) {
      Drawable indicator = this.tabLayout.t;
      Rect bounds = indicator.getBounds();
      this.tabLayout.t.setBounds(bounds.left, 0, bounds.right, height);
      this.requestLayout();
   }

   /**
    * A start view that is missing or has no width yet sets both edges to -1. That gives width 0,
    * so draw skips the indicator and a later updateIndicatorForPosition may snap it.
    */
   public final void updateIndicatorPosition(View startView, View endView, float positionOffset) {
      if (startView != null && startView.getWidth() > 0) {
         this.tabLayout.N.updateIndicatorBounds(this.tabLayout, startView, endView, positionOffset, this.tabLayout.t);
      } else {
         Drawable indicator = this.tabLayout.t;
         indicator.setBounds(-1, indicator.getBounds().top, -1, this.tabLayout.t.getBounds().bottom);
      }

      ViewCompat.postInvalidateOnAnimation(this);
   }

   /**
    * Does nothing when f already equals position. A position with no child falls back to snapping
    * on the selected tab.
    */
   public final void animateIndicatorToPosition(int position, int duration, boolean animate) {
      if (this.tabLayout.f != position) {
         View currentView = this.getChildAt(this.tabLayout.getSelectedTabPosition());
         View targetView = this.getChildAt(position);
         if (targetView == null) {
            this.updateIndicatorForPosition(this.tabLayout.getSelectedTabPosition());
         } else {
            this.tabLayout.f = position;
            IndicatorAnimatorUpdate listener = new IndicatorAnimatorUpdate(this, currentView, targetView);
            if (animate) {
               if (this.indicatorAnimator != null && this.indicatorAnimator.isRunning()) {
                  this.indicatorAnimator.cancel();
               }

               ValueAnimator animator = new ValueAnimator();
               this.indicatorAnimator = animator;
               animator.setInterpolator(this.tabLayout.O);
               animator.setDuration((long)duration);
               animator.setFloatValues(new float[]{0.0F, 1.0F});
               animator.addUpdateListener(listener);
               animator.start();
            } else {
               // Without animation the existing animator keeps its timing, and only its listener
               // is replaced with one for the new view pair. onLayout takes this branch only while
               // an animator is running.
               this.indicatorAnimator.removeAllUpdateListeners();
               this.indicatorAnimator.addUpdateListener(listener);
            }
         }
      }

   }

   @Override
   public final void draw(Canvas canvas) {
      // A negative height means top lies below bottom, so the drawable's intrinsic height is used
      // instead.
      int indicatorHeight = this.tabLayout.t.getBounds().height();
      if (indicatorHeight < 0) {
         indicatorHeight = this.tabLayout.t.getIntrinsicHeight();
      }

      // G places the indicator: 0 at the bottom edge, 1 centred, 2 at the top, 3 across the full
      // height, and any other value at zero height. In a 48-pixel view with a 4-pixel indicator, 0
      // gives rows 44 to 48 and 1 gives rows 22 to 26.
      int gravity = this.tabLayout.G;
      int indicatorTop;
      int indicatorBottom;
      if (gravity != 0) {
         if (gravity != 1) {
            indicatorTop = 0;
            if (gravity != 2) {
               if (gravity != 3) {
                  indicatorBottom = 0;
               } else {
                  indicatorBottom = this.getHeight();
               }
            } else {
               indicatorBottom = indicatorHeight;
            }
         } else {
            indicatorTop = (this.getHeight() - indicatorHeight) / 2;
            indicatorBottom = (this.getHeight() + indicatorHeight) / 2;
         }
      } else {
         indicatorTop = this.getHeight() - indicatorHeight;
         indicatorBottom = this.getHeight();
      }

      if (this.tabLayout.t.getBounds().width() > 0) {
         Rect bounds = this.tabLayout.t.getBounds();
         this.tabLayout.t.setBounds(bounds.left, indicatorTop, bounds.right, indicatorBottom);
         this.tabLayout.t.draw(canvas);
      }

      // Drawing the indicator before super.draw puts the child tab views on top of it.
      super.draw(canvas);
   }

   @Override
   public final void onLayout(boolean changed, int l, int top, int right, int bottom) {
      super.onLayout(changed, l, top, right, bottom);
      // After the children are placed, a running animation goes back through
      // animateIndicatorToPosition with animate false. Otherwise f is filled from the selected tab
      // if it is unset, and the indicator snaps there.
      ValueAnimator animator = this.indicatorAnimator;
      if (animator != null && animator.isRunning()) {
         this.animateIndicatorToPosition(this.tabLayout.getSelectedTabPosition(), -1, false);
      } else {
         if (this.tabLayout.f == -1) {
            this.tabLayout.f = this.tabLayout.getSelectedTabPosition();
         }

         this.updateIndicatorForPosition(this.tabLayout.f);
      }

   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // 1073741824 is MeasureSpec.EXACTLY, so widths are only equalized against a fixed total
      // width, and only when E is 1 or H is 2.
      if (View.MeasureSpec.getMode(widthMeasureSpec) == 1073741824 && (this.tabLayout.E == 1 || this.tabLayout.H == 2)) {
         int childCount = this.getChildCount();
         int largestWidth = 0;

         for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == 0) {
               largestWidth = Math.max(largestWidth, child.getMeasuredWidth());
            }
         }

         if (largestWidth > 0) {
            // The widest visible tab times the child count, hidden children included, must fit in
            // the width minus 16 dp per side. At density 3 on 1080 pixels, three 300-pixel tabs
            // need 900 of 984 and each is set to 300 with weight 0. Four tabs exceed that limit,
            // so E becomes 0 and p(false) runs. Either change makes the second measure pass
            // necessary.
            int gutter = (int)ViewUtils.dpToPx(this.getContext(), 16);
            boolean remeasure;
            if (largestWidth * childCount > this.getMeasuredWidth() - gutter * 2) {
               this.tabLayout.E = 0;
               this.tabLayout.p(false);
               remeasure = true;
            } else {
               remeasure = false;

               for(int i = 0; i < childCount; ++i) {
                  LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getChildAt(i).getLayoutParams();
                  if (params.width != largestWidth || params.weight != 0.0F) {
                     params.width = largestWidth;
                     params.weight = 0.0F;
                     remeasure = true;
                  }
               }
            }

            if (remeasure) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
      }

   }

   @Override
   public final void onRtlPropertiesChanged(int layoutDirection) {
      super.onRtlPropertiesChanged(layoutDirection);
      // Only below API 23 does a change of direction request a new layout, and only when the
      // direction differs from the last one seen, which starts at -1.
      if (Build.VERSION.SDK_INT < 23 && this.lastLayoutDirection != layoutDirection) {
         this.requestLayout();
         this.lastLayoutDirection = layoutDirection;
      }

   }
}
