/*
 * Requests the next page of a device's event history as the user scrolls down, working directly on
 * DeviceEventsFragment fields. It stores the scroll counters on the fragment. While the loading
 * flag is true, it clears that flag, increments page and asks the activity for that page.
 */
package app.fennelia.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;

public final class EventsPagingListener extends RecyclerView.OnScrollListener {
    public final DeviceEventsFragment fragment;

    public EventsPagingListener(DeviceEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) //check for scroll down
        {
            DeviceEventsFragment activity = fragment;
            activity.visibleItemCount = activity.layoutManager.getChildCount();
            activity.totalItemCount = activity.layoutManager.getItemCount();
            activity.firstVisibleItem = activity.layoutManager.findFirstVisibleItemPosition();

            if (activity.loading.get()) {
                // Triggers within ten rows of the end. For example, 8 visible rows from position 5
                // in a list of 22 give 13 >= 12, so the next page is requested.
                if ( ( activity.visibleItemCount + activity.firstVisibleItem ) >= activity.totalItemCount - 10) {
                    activity.loading.set(false);
                    activity.page++;
                    Logger2.debug("k", "addOnScrollListener::requestEventsPage");
                    activity.activity.requestEventsPage(activity.currentBed, activity.device, activity.page);
                }
            } else {
                Logger2.warn("k", "onScrolled: INFO: not loading");
            }
        }
    }
}
