/*
 * Refreshes one item in the dialog's details adapter by id; every action value does the same
 * refresh.
 */
package app.dataset.details

class DetailsActionRunnable(
    val dialog: DatasetDetailsDialog,
    val itemId: String,
    val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> dialog.detailsAdapter.refreshItem(itemId)
            else -> dialog.detailsAdapter.refreshItem(itemId)
        }
    }
}
