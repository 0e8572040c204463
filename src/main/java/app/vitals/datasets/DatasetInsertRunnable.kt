/*
 * Inserts dataset rows from startIndex up to, but not including, endIndex at the front of the
 * fragment's lists, then clears its refresh flag.
 */
package app.vitals.datasets

class DatasetInsertRunnable(
    private val startIndex: Int,
    private val endIndex: Int,
    private val fragment: VitalsHistoryFragment,
) : Runnable {

    override fun run() {
        for (i in startIndex until endIndex) {

            // Each row goes to index 0, so higher indices end up first.
            fragment.recentRows!!.add(0, fragment.dataRows!!.get(i))
            fragment.valueRows!!.add(0, fragment.historyData!!.`items`.get(i))

            fragment.historyAdapter!!.notifyItemInserted(0)
            fragment.rowsAdapter!!.notifyItemInserted(0)
            fragment.valuesAdapter!!.notifyItemInserted(0)
        }
        fragment.isRefreshing = false
    }
}
