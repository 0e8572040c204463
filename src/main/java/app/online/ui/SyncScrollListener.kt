/*
 * Keeps two RecyclerViews of a LaboratoryPageFragment horizontally aligned: the time-header list
 * and the values list. One instance is meant to be attached to both, and it copies each horizontal
 * scroll delta from one list to the other. Vertical movement is not copied.
 */
package app.online.ui

import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2

class SyncScrollListener(
    private val fragment: LaboratoryPageFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Logger2.verbose(fragment.logTag, "onScrolled")

        // Attempt to replicate the horizontal scroll to the corresponding RecyclerView.
        // Unregister the listener temporarily to prevent recursive triggers.
        if (dx != 0) {
            // The lists are matched against the fragment's fields; a scroll from any other list is
            // ignored.
            if (recyclerView == fragment.listHeadersTime) {
                val otherRecyclerView = fragment.valuesRecyclerView
                // Removing this listener first stops the copied scroll from firing onScrolled on
                // the other list and sending the delta back, which would repeat endlessly. Adding
                // it back afterwards restores the sync.
                otherRecyclerView.removeOnScrollListener(this)
                otherRecyclerView.scrollBy(dx, 0)
                otherRecyclerView.addOnScrollListener(this)
            } else if (recyclerView == fragment.valuesRecyclerView) {
                val otherRecyclerView = fragment.listHeadersTime
                otherRecyclerView.removeOnScrollListener(this)
                otherRecyclerView.scrollBy(dx, 0)
                otherRecyclerView.addOnScrollListener(this)
            }
        }
    }
}
