/*
 * Handles the apply and reset buttons of the microbiology search panel. Code 0 copies the text
 * field and the "only complete" switch into owner.labelFilter, writes a summary into the filter
 * info banner, and re-renders the grid. Any other code clears the filter and its inputs when
 * something was set, and then closes the search panel. Both paths hide the keyboard.
 */
package app.online.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.R

class SearchFilterClickListener(
    private val owner: MicrobiologyFragment,
    private val view: View,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val searchLayout = view
        when (action) {
            0 -> {
                // The key comes from the search text field and the completeness flag from the
                // switch, both read from the layout passed in at construction.
                owner.labelFilter.setKey(
                    searchLayout.findViewById<EditText>(R.id.searchEditText).text.toString())
                owner.labelFilter.isShowOnlyComplete =
                    searchLayout.findViewById<SwitchCompat>(R.id.switchSearchOnlyClinically).isChecked


                Logger2.verbose(
                    owner.logTag,
                    String.format(
                        "onCreateView::search_btn_apply::onClick: %s",
                        owner.labelFilter
                    )
                )


                owner.olActivity?.hideKeyboard()
                // The applied-filter message is filled with the key and a suffix. The suffix is
                // the "completed only" label in parentheses when the switch is on, and empty
                // otherwise.
                owner.filterActiveInfoText.text =
                    if (owner.labelFilter.isShowOnlyComplete) {
                        String.format(
                            owner.getString(R.string.filter_applied_message),
                            owner.labelFilter.getKey(),
                            "(" + owner.getString(R.string.filters_completed_only) + ")"
                        )
                    } else {
                        String.format(
                            owner.getString(R.string.filter_applied_message),
                            owner.labelFilter.getKey(),
                            ""
                        )
                    }

                // The grid is re-rendered after both filter fields are set, so it reflects the
                // whole new filter.
                owner.renderGrid()
            }

            else -> {
                Logger2.verbose(
                    owner.logTag,
                    String.format("onCreateView::ol_lab_search_btn_reset::onClick: ")
                )


                // When the filter is already empty, only the info banner is hidden and no
                // re-render happens. Otherwise the filter and both inputs are cleared and the grid
                // is re-rendered, but the banner's visibility is left as it was.
                if (owner.labelFilter.getKey().isEmpty() && !owner.labelFilter.isShowOnlyComplete) {
                    owner.filterActiveInfoContainer.visibility = View.GONE
                } else {
                    owner.labelFilter.setKey("")
                    owner.labelFilter.isShowOnlyComplete = false
                    searchLayout.findViewById<EditText>(R.id.searchEditText).setText("")
                    searchLayout.findViewById<SwitchCompat>(R.id.switchSearchOnlyClinically).isChecked = false

                    owner.renderGrid()
                }

                owner.olActivity?.hideKeyboard()

                // The fragment's view is force-unwrapped, so this throws if the fragment currently
                // has no view.
                val searchContainer = owner.view!!.findViewById<View>(R.id.ly_search)
                owner.isSearchVisible = false
                searchContainer.visibility = View.GONE
            }
        }
    }
}
