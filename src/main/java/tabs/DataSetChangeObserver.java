/*
 * Sends both a change and an invalidation of the observed data set to the TabLayout's j, so either
 * event takes the same path.
 */
package tabs;

import android.database.DataSetObserver;

import com.google.android.material.tabs.TabLayout;

public final class DataSetChangeObserver extends DataSetObserver {
   public final TabLayout tabLayout;

   public DataSetChangeObserver(TabLayout tabLayout) {
      this.tabLayout = tabLayout;
   }

   @Override
   public final void onChanged() {
      this.tabLayout.j();
   }

   @Override
   public final void onInvalidated() {
      this.tabLayout.j();
   }
}
