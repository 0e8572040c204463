/*
 * Relays ViewPager scroll and selection events to a TabLayout held through a weak reference,
 * dropping events once the layout is gone. The last two scroll states, set only by
 * onPageScrollStateChanged, decide which updates go through.
 */
package tabs;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
   public final WeakReference tabLayoutRef;
   public int previousScrollState;
   public int scrollState;

   public TabPageChangeListener(TabLayout tabLayout) {
      this.tabLayoutRef = new WeakReference<>(tabLayout);
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      TabLayout tabLayout = (TabLayout)this.tabLayoutRef.get();
      if (tabLayout != null) {
         int state = this.scrollState;
         boolean updateText;
         // With ViewPager states 0 idle, 1 dragging and 2 settling, text updates stop only while
         // settling that did not follow dragging. Indicator updates stop only while settling that
         // came straight from idle.
         if (state != 2 || this.previousScrollState == 1) {
            updateText = true;
         } else {
            updateText = false;
         }

         boolean updateIndicator = false;
         if (state != 2 || this.previousScrollState != 0) {
            updateIndicator = true;
         }

         tabLayout.n(position, positionOffset, updateText, updateIndicator, false);
      }

   }

   @Override
   public final void onPageSelected(int position) {
      TabLayout tabLayout = (TabLayout)this.tabLayoutRef.get();
      if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
         int state = this.scrollState;
         boolean updateIndicator = true;
         // The tab is selected with an indicator update only when idle, or when settling straight
         // from idle. Positions already selected or out of range are skipped.
         if (state != 0 && (state != 2 || this.previousScrollState != 0)) {
            updateIndicator = false;
         }

         tabLayout.l(tabLayout.h(position), updateIndicator);
      }

   }

   @Override
   public final void onPageScrollStateChanged(int state) {
      this.previousScrollState = this.scrollState;
      this.scrollState = state;
      TabLayout tabLayout = (TabLayout)this.tabLayoutRef.get();
      if (tabLayout != null) {
         // c0 mirrors the current state, which SlidingTabIndicator reads so that it snaps only at
         // 0.
         tabLayout.c0 = this.scrollState;
      }

   }
}
