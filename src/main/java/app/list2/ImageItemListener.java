package app.list2;

import android.view.View;

import ui.menu.MenuEntry;

/**
 * One instance handles both click and long click for a single item. A long click sets pressed, so
 * the click that follows calls onRefresh instead of onItemSelected, and then the flag resets.
 */
public final class ImageItemListener implements View.OnClickListener, View.OnLongClickListener {

    public ItemCallbacks listener;
    public MenuEntry item;
    public boolean pressed;

    @Override
    public void onClick(View v) {

        // do the notify
        boolean isPressed = pressed;
        MenuEntry current = item;
        final ItemCallbacks toCall;

        // determine what to call
        if (isPressed) {
            toCall = listener;

            // check if not null
            if (toCall != null) {
                toCall.onRefresh();
            }
        } else {
            toCall = listener;

            // check if not null
            if (toCall != null) {
                toCall.onItemSelected(current);
            }
        }

        // reset public flag after event
        pressed = false;
    }

    @Override
    public boolean onLongClick(View v) {
        ItemCallbacks toCall = this.listener;

        if (toCall != null) {
            toCall.onItemRemoved(this.item);
        }

        // set flag
        pressed = true;

        // Returning false leaves the long press unconsumed, so the click still fires on release
        // and sees pressed as true.
        return false;
    }
}
