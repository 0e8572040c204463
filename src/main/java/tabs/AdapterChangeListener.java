/*
 * Reacts to a ViewPager swapping its adapter by passing the new adapter and the autoRefresh flag
 * to the TabLayout's m. This happens only when the pager is the one held in the layout's T field;
 * autoRefresh starts false.
 */
package tabs;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class AdapterChangeListener implements ViewPager.OnAdapterChangeListener {
   public final TabLayout tabLayout;
   public boolean autoRefresh;

   public AdapterChangeListener(TabLayout tabLayout) {
      this.tabLayout = tabLayout;
   }

   @Override
   public final void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
      if (this.tabLayout.T == viewPager) {
         this.tabLayout.m(newAdapter, this.autoRefresh);
      }

   }

}
