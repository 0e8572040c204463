/*
 * Whenever the watched view's layout changes while it is VISIBLE (value 0), asks the tab view to
 * update itself against that view. Invisible or gone views are skipped.
 */
package tabs;

import android.view.View;

public final class TabViewLayoutListener implements View.OnLayoutChangeListener {
   public final DiaryFragment tabView;
   public final View view;

   public TabViewLayoutListener(DiaryFragment tabView, View view) {
      this.tabView = tabView;
      this.view = view;
   }

   @Override
   public final void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
      if (this.view.getVisibility() == 0) {
         this.tabView.updateTabView(this.view);
      }

   }
}
