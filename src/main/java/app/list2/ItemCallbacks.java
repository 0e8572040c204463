/*
 * Callbacks for selecting or removing a MenuEntry and for requesting a refresh.
 */
package app.list2;

import ui.menu.MenuEntry;

public interface ItemCallbacks {
    void onItemSelected(MenuEntry item);
    void onItemRemoved(MenuEntry item);
    void onRefresh();
}
