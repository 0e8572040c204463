package app.online.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.EditText
import app.archive.Logger2

/**
 * Handles the search panel buttons of a LaboratoryPageFragment. Action 0 applies and any other
 * action resets.
 */
class ListSearchClickListener(
    private val fragment: LaboratoryPageFragment,
    private val view: View,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Applying sets only the key. It does not read a hide-values switch and keeps the search
        // container open.
        when (action) {
            // Apply the search filter.
            0 -> {
                // Access the filter state from the fragment.
                val searchInfo = fragment.searchKey

                // Retrieve the search keyword from the input field.
                searchInfo.key = view.findViewById<EditText>(R.id.ol_lab_search_input).text.toString()

                // Log the current filter state.
                val tmpLog = String.format(
                    "onCreateView::search_btn_apply::onClick: %s",
                    searchInfo
                )
                Logger2.verbose(fragment.logTag, tmpLog)

                // Hide the soft keyboard if it is open.
                fragment.olActivity?.hideKeyboard()

                // Update the filter info text to reflect the new key.
                fragment.filterActiveInfoText.text = String.format(
                    fragment.getString(R.string.ol_lab_filter_active_info_text),
                    searchInfo,
                    ""
                )

                // Redraw.
                fragment.renderizeGrid()
            }
            // Reset the search filter.
            else -> {
                val tmpLog = String.format("onCreateView::ol_lab_search_btn_reset::onClick: ")
                Logger2.verbose(fragment.logTag, tmpLog)
                val searchInfo = fragment.searchKey
                // The grid is cleared and redrawn only when a filter was set. optional is
                // reset to false here, not to a configured default.
                if (!searchInfo.isEmpty()) {
                    searchInfo.key = ""
                    searchInfo.optional = false
                    view.findViewById<EditText>(R.id.ol_lab_search_input).setText("")
                    fragment.renderizeGrid()
                } else {
                    // The info container is hidden only when the filter was already blank.
                    // Clearing a set filter leaves it as it was.
                    fragment.filterActiveInfoContainer.visibility = View.GONE
                }

                // Hide the soft keyboard if it is open.
                fragment.olActivity?.hideKeyboard()

                // Hide the entire search container and reset the visibility flag.
                val searchContainer = fragment.view!!.findViewById<View>(R.id.search_container)
                // Both branches close the search container.
                fragment.isSearchVisible = false
                searchContainer.visibility = View.GONE
            }
        }
    }
}
