/*
 * Pages a search result list as the user scrolls down: near the end of the list it marks the
 * holder as loading, advances its page index and loads the next page for the current search text.
 */
package identity.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;

import java.util.Locale;

public final class SearchResultScrollListener extends RecyclerView.OnScrollListener {
   public final EventRowHolder fragment;

   public SearchResultScrollListener(EventRowHolder fragment) {
      super();
      this.fragment = fragment;
   }

   @Override
   public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      // Only downward scrolls, with a positive dy, are checked.
      if (dy > 0) {
         int visibleCount = recyclerView.getLayoutManager().getChildCount();
         int totalCount = recyclerView.getLayoutManager().getItemCount();
         // The layout manager must be a LinearLayoutManager, or this cast throws.
         int firstVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
         Logger2.debug("SCROLL_LISTENER", String.format(Locale.getDefault(), "VisibleItemCount: %d, TotalItemCount: %d, PastVisibleItems: %d", visibleCount, totalCount, firstVisible));
         // load the next page when the end of the list is near
         if (visibleCount + firstVisible >= totalCount - 6) {
            EventRowHolder holder = this.fragment;
            // loading blocks repeated requests while a page is pending and endReached stops
            // paging; this listener only sets loading and never clears it.
            if (!holder.loading && !holder.endReached) {
               holder.loading = true;
               holder.pageIndex += 1;
               holder.loadPage(holder.searchField.getText().toString());
            }
         }
      }

   }
}
