/*
 * Loads further pages of device events as the user scrolls down, by reading the list's layout
 * position and driving the fetch through the owning DeviceListFragment. The fragment holds the
 * shared state: its loading and allEventsLoaded flags gate each request, and eventPage names the
 * page to fetch, which this listener advances after asking for it. This listener only sets loading
 * and never clears it.
 */
package app.fennelia.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import app.archive.Logger2;

public final class AllDevicesScrollListener extends RecyclerView.OnScrollListener {
    public final DeviceListFragment fragment;

    public AllDevicesScrollListener(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) //check for scroll down
        {
            int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            Logger2.debug("SCROLL_LISTENER", String.format(Locale.getDefault(),
                    "VisibleItemCount: %d, TotalItemCount: %d, PastVisibleItems: %d, loading=%s, page=%d",
                    visibleItemCount, totalItemCount, pastVisibleItems, fragment.loading, fragment.eventPage));

            // Fetches when the last visible row is within six of the end. For example, 10 visible
            // rows starting at position 15 in a list of 30 give 25 >= 24, so the next page is
            // requested. The cast above requires a LinearLayoutManager.
            if (visibleItemCount + pastVisibleItems >= totalItemCount - 6) {
                if (!fragment.loading && !fragment.allEventsLoaded) {
                    fragment.loading = true;
                    Logger2.debug("i", String.format(Locale.getDefault(),
                            "scrollListener::fetchAllDevicesEventsPage %d",
                            fragment.eventPage));
                    fragment.fetchEventsPage(fragment.eventPage);
                    fragment.eventPage++;
                } else {
                    Logger2.debug("i", "ScrollListener: loading or last page");
                }
            }
        }
    }
};
