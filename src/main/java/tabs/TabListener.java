/*
 * Callbacks for a tab becoming selected, unselected, or selected again.
 */
package tabs;

public interface TabListener {
   void onTabSelected(Tab tab);

   void onTabUnselected(Tab tab);

   void onTabReselected(Tab tab);
}
