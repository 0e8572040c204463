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
        val g = grid

        Logger2.verbose(g.TAG, "onScrolled")

        // Only horizontal movement is mirrored, and vertical scrolling stays independent.
        if (dx != 0) {
            val hs = g.listHeadersTime
            // Mirror the horizontal scroll on the other list, detaching this listener meanwhile.
            if (recyclerView === hs) {
                // Detaching keeps the programmatic scrollBy from calling back into onScrolled and
                // bouncing the scroll back to this list.
                g.valuesRecyclerView.removeOnScrollListener(this)
                g.valuesRecyclerView.scrollBy(dx, 0)
                g.valuesRecyclerView.addOnScrollListener(this)
            } else {
                val rows: RecyclerView? = g.valuesRecyclerView

                // Scrolls from any other list are ignored.
                if (recyclerView === rows) {
                    hs.removeOnScrollListener(this)
                    g.listHeadersTime.scrollBy(dx, 0)
                    g.listHeadersTime.addOnScrollListener(this)
                }
            }
        }
    }
}
