/*
 * Holds one tab's icon, text, custom view and position, linked to a TabLayout parent and a
 * DiaryFragment view. isSelected and select throw IllegalArgumentException while no parent is set.
 */
package tabs;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public final class Tab {
   public Drawable icon;
   public View customView;
   public int position;
   public CharSequence text;
   public CharSequence contentDescription;
   public TabLayout parent;
   public DiaryFragment view;

   public final boolean isSelected() {
      if (this.parent != null) {
         int selectedPosition = this.parent.getSelectedTabPosition();
         // The -1 check stops a tab whose position is also -1 from counting as selected when no
         // tab is selected.
         return selectedPosition != -1 && selectedPosition == this.position;
      } else {
         throw new IllegalArgumentException("Tab not attached to a TabLayout");
      }
   }

   public final void select() {
      if (this.parent != null) {
         this.parent.l(this, true);
         return;
      }

      throw new IllegalArgumentException("Tab not attached to a TabLayout");
   }

   public final void setText(CharSequence text) {
      // The text doubles as the view's content description only while no description of its own is
      // set and the text is non-empty. Afterwards the view is refreshed, and its selected state is
      // synced again from the tab it shows.
      if (TextUtils.isEmpty(this.contentDescription) && !TextUtils.isEmpty(text)) {
         this.view.setContentDescription(text);
      }

      this.text = text;
      DiaryFragment tabView = this.view;
      if (tabView != null) {
         tabView.update();
         Tab shownTab = tabView.tab;
         boolean selected;
         if (shownTab != null && shownTab.isSelected()) {
            selected = true;
         } else {
            selected = false;
         }

         tabView.setSelected(selected);
      }

   }

}
