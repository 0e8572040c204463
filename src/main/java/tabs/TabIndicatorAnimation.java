/*
 * Moves the indicator between two tab titles for a position offset from 0 to 1, in a style chosen
 * by mode. Mode 0 slides the two edges at different speeds; any other value jumps to the nearer
 * tab and fades. Only left and right change, taken from MultiHandler.getTabBounds, while top and
 * bottom are kept.
 */
package tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.MultiHandler;

import com.google.android.material.tabs.TabLayout;

import animation.InterpolationUtil;

public final class TabIndicatorAnimation extends MultiHandler {
   public final int mode;

   public TabIndicatorAnimation(int mode) {
      super(21);
      this.mode = mode;
   }

   @Override
   public final void updateIndicatorBounds(TabLayout tabLayout, View startTitle, View endTitle, float positionOffset, Drawable indicator) {
      switch(this.mode) {
      case 0: {
         RectF startBounds = MultiHandler.getTabBounds(tabLayout, startTitle);
         RectF endBounds = MultiHandler.getTabBounds(tabLayout, endTitle);
         // Left and right edges follow different easing curves so the indicator stretches
         float leftFraction;
         float rightFraction;
         if (startBounds.left < endBounds.left) {
            // The leading edge follows sin and the trailing edge 1 minus cos over a quarter turn.
            // At offset 0.5 they have moved about 0.707 and 0.293 of the way, and both reach 1 at
            // offset 1.
            double angle = (double)positionOffset * 3.141592653589793D / 2.0D;
            leftFraction = (float)(1.0D - Math.cos(angle));
            rightFraction = (float)Math.sin(angle);
         } else {
            double angle = (double)positionOffset * 3.141592653589793D / 2.0D;
            leftFraction = (float)Math.sin(angle);
            rightFraction = (float)(1.0D - Math.cos(angle));
         }

         indicator.setBounds(InterpolationUtil.lerp(leftFraction, (int)startBounds.left, (int)endBounds.left), indicator.getBounds().top, InterpolationUtil.lerp(rightFraction, (int)startBounds.right, (int)endBounds.right), indicator.getBounds().bottom);
         return;
      }
      default: {
         // Below 0.5 the start tab's bounds are used and from 0.5 on the end tab's, so the jump
         // happens while alpha is lowest. Alpha is scaled to the 0 to 255 range, so 0.5 becomes
         // 127.
         RectF bounds = MultiHandler.getTabBounds(tabLayout, !(positionOffset < 0.5F) ? endTitle : startTitle);
         float alpha;
         if (positionOffset < 0.5F) {
            alpha = InterpolationUtil.mapRange(1.0F, 0.0F, 0.0F, 0.5F, positionOffset);
         } else {
            alpha = InterpolationUtil.mapRange(0.0F, 1.0F, 0.5F, 1.0F, positionOffset);
         }

         indicator.setBounds((int)bounds.left, indicator.getBounds().top, (int)bounds.right, indicator.getBounds().bottom);
         indicator.setAlpha((int)(alpha * 255.0F));
         return;
      }
      }
   }
}
