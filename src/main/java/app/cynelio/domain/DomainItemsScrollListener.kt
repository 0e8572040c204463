package app.cynelio.domain

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Class that manages scrolling to retrive more patient's result of the search
 * for a barcode.
 * */
internal class DomainItemsScrollListener(private val fragment: BarcodeOrderFragment) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Fires when the last fully visible row is the second-to-last one or later, so the next page
        // is asked for one row before the end; the searching flag blocks repeat requests until it
        // is cleared.
        if (fragment.hasMoreResults && !fragment.searching
            && fragment.layoutManager.findLastCompletelyVisibleItemPosition() >= fragment.layoutManager.itemCount - 2
        ) {
            fragment.progressBar.visibility = View.VISIBLE
            // The offset is pre-incremented, so the request asks for the next page, e.g. offset 0
            // sends 1.
            fragment.bmActivity?.bmModule?.requestFastOrders(++fragment.offset, fragment.searchText)
            fragment.searching = true
            if (fragment.offset > 0) {
                fragment.bmActivity?.hideKeyboard()
            }
        }

    }
}
