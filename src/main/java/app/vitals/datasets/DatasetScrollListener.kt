/*
 * Handles horizontal scrolling of the fragment's three recycler views. A leftward scroll with the
 * first visible position at 3 or less posts a DatasetInsertRunnable that adds up to five more
 * rows. The fragment's isRefreshing flag guards this step, and the runnable clears it. Any
 * horizontal scroll is copied onto the other two lists. When more pages exist and none is loading,
 * the next page is requested from the activity, and isLoading guards that request.
 */
package app.vitals.datasets

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2

class DatasetScrollListener(
    private val fragment: VitalsHistoryFragment,
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only leftward scrolls (negative dx) can add rows; itemCount is read from the scrolled
        // view's own layout manager.
        if (dx < 0) {
            val itemCount = recyclerView.layoutManager!!.itemCount
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            if (layoutManager.findFirstVisibleItemPosition() <= 3) {
                // isRefreshing stays true until the posted runnable has run, so further left
                // scrolls before then add nothing.
                if (!fragment.isRefreshing) {
                    fragment.isRefreshing = true
                    // Example: itemCount 10 and 12 dataRows give start 10 and end min(15, 12) = 12,
                    // so rows 10 and 11 are inserted. If end is not above start, nothing is
                    // inserted but the flag is still reset.
                    var size = itemCount
                    var end = itemCount + 5
                    if (end > fragment.dataRows!!.size) {
                        end = fragment.dataRows!!.size
                    }
                    if (size < 0) {
                        size = 0
                    }
                    // Posting to historyRecycler defers the inserts and adapter notifications
                    // until after this scroll callback has returned.
                    fragment.historyRecycler!!.post(DatasetInsertRunnable(size, end, fragment))
                }
            }
        }

        if (dx != 0) {
            // keep the three lists scrolled together without re-triggering this listener
            val historyRecycler = fragment.historyRecycler
            if (recyclerView == historyRecycler) {
                fragment.rowsRecycler!!.removeOnScrollListener(this)
                fragment.rowsRecycler!!.scrollBy(dx, 0)
                fragment.rowsRecycler!!.addOnScrollListener(this)
                fragment.valuesRecycler!!.removeOnScrollListener(this)
                fragment.valuesRecycler!!.scrollBy(dx, 0)
                fragment.valuesRecycler!!.addOnScrollListener(this)
            } else if (recyclerView == fragment.rowsRecycler) {
                historyRecycler!!.removeOnScrollListener(this)
                fragment.historyRecycler!!.scrollBy(dx, 0)
                fragment.historyRecycler!!.addOnScrollListener(this)
                fragment.valuesRecycler!!.removeOnScrollListener(this)
                fragment.valuesRecycler!!.scrollBy(dx, 0)
                fragment.valuesRecycler!!.addOnScrollListener(this)
            } else if (recyclerView == fragment.valuesRecycler) {
                historyRecycler!!.removeOnScrollListener(this)
                fragment.historyRecycler!!.scrollBy(dx, 0)
                fragment.historyRecycler!!.addOnScrollListener(this)
                fragment.rowsRecycler!!.removeOnScrollListener(this)
                fragment.rowsRecycler!!.scrollBy(dx, 0)
                fragment.rowsRecycler!!.addOnScrollListener(this)
            }
            // Runs for scrolls in either horizontal direction, independent of the insert step
            // above.
            if (fragment.hasMore && !fragment.isLoading) {
                val manager = fragment.valuesLayoutManager
                // With 20 items, a last fully visible position of 16 passes (16 <= 16) and 17 does
                // not; a null valuesLayoutManager skips fetching.
                if (manager != null && manager.findLastCompletelyVisibleItemPosition() <= manager.itemCount - 4) {
                    SavedStateHelpers.logDebug(
                        "DEBUG: shouldFetchMore: %s, isFetching: %s, page: %d, pagesize: %d",
                        4,
                        "o",
                        arrayOf<Any?>(fragment.hasMore, fragment.isLoading, fragment.pageNumber + 1, fragment.pageSize),
                    )
                    Logger2.verbose("o", "refreshOnDatasetChange")
                    val activity = fragment.vtActivity
                    // hasMore and isLoading are checked again, together with a non-null activity,
                    // right before the request.
                    if (activity != null && fragment.hasMore && !fragment.isLoading) {
                        // isLoading is set before the request so later scroll events skip
                        // fetching; nothing in this listener clears it.
                        fragment.isLoading = true
                        // pageNumber is incremented first, so the request carries the same page
                        // number that the debug log printed as pageNumber + 1.
                        fragment.pageNumber += 1
                        activity.requestPatientStandardDatasetPaged(
                            patientDomainId = fragment.currentPatient!!.patientId,
                            scheduleId = fragment.dataset!!.id ?: "",
                            pageNumber = fragment.pageNumber,
                            pageSize = fragment.pageSize,
                            reloadPending = fragment.vtActivity!!.reloadPending,
                        )
                    }
                }
            }
        }
    }
}
