/*
 * Keeps the owner's two horizontal lists in step: when either one scrolls sideways, the same
 * horizontal distance is applied to the other list.
 */
package app.online.ui

import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2

class MicrobiologyScrollListener(private val owner: MicrobiologyFragment
) :
    RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Logger2.verbose(owner.logTag, "onScrolled")
        // Callbacks that carry only vertical movement have nothing to mirror, so they end here.
        if (dx == 0) {
            return
        }


        // Mirror the horizontal scroll onto the other list without re-entering this listener
        if (recyclerView === owner.listHeadersTime) {
            owner.valuesRecyclerView.removeOnScrollListener(this)
            owner.valuesRecyclerView.scrollBy(dx, 0)
            owner.valuesRecyclerView.addOnScrollListener(this)
        } else if (recyclerView === owner.valuesRecyclerView) {
            owner.listHeadersTime.removeOnScrollListener(this)
            owner.listHeadersTime.scrollBy(dx, 0)
            owner.listHeadersTime.addOnScrollListener(this)
        }
    }
}
