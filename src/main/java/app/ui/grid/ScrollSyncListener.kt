/*
 * Mirrors the horizontal scroll of either the time header list or the values list onto the other
 * one; vertical moves and any other list are ignored.
 */
package app.ui.grid

import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2

class ScrollSyncListener(
    private val grid: GridWidgetView
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Logger2.verbose(grid.TAG, "onScrolled")

        if (dx != 0) {
            val headers = grid.listHeadersTime
            // Mirror the horizontal scroll on the other list, detaching this listener meanwhile.
            if (recyclerView === headers) {
                // Without removing it, scrollBy would call onScrolled for the other list and
                // scroll this one back, looping.
                grid.valuesRecyclerView.removeOnScrollListener(this)
                grid.valuesRecyclerView.scrollBy(dx, 0)
                grid.valuesRecyclerView.addOnScrollListener(this)
            } else {
                val rows: RecyclerView? = grid.valuesRecyclerView

                // Identity checks, so a list that is neither grid list is left alone.
                if (recyclerView === rows) {
                    headers.removeOnScrollListener(this)
                    grid.listHeadersTime.scrollBy(dx, 0)
                    grid.listHeadersTime.addOnScrollListener(this)
                }
            }
        }
    }
}
