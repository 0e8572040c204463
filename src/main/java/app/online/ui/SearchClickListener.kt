package app.online.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.EditText
import app.archive.Logger2
import app.diary.model.WidgetParameterConfig

/**
 * Handles the search panel buttons of an OnlineWidgetsFragment2. Action 0 applies the filter and
 * any other action resets it. The view passed in is the layout that holds the search input field.
 */
class SearchClickListener(
    private val fragment: OnlineWidgetsFragment2,
    private val view: View,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Apply the search filter.
            0 -> {
                // The key and the switch state are written first because the blank check, the info
                // text and the redraw below all read them.
                val searchInfo = fragment.filterState

                // Retrieve the search keyword from the input field.
                searchInfo.key =
                    view.findViewById<EditText>(R.id.ol_lab_search_input).text.toString()

                // Get the current status of the "Hide Values" switch.
                searchInfo.hideEmptyRows = fragment.hideEmptyRowsSwitch.isChecked

                // The %s prints the filter state through its toString().
                val tmpLog = String.format(
                    "onCreateView::search_btn_apply::onClick: %s",
                    searchInfo
                )
                Logger2.verbose(fragment.logTag, tmpLog)

                // Hide the soft keyboard if it is open.
                fragment.olActivity?.hideKeyboard()

                // Hide the filter container if no search key is provided.
                if (searchInfo.isBlank)
                    // This only ever hides the container. A non-blank filter leaves its visibility
                    // as it was.
                    fragment.filterActiveContainer.visibility = View.GONE

                // Hide the entire search container and reset the visibility flag.
                val searchContainer = fragment.view!!.findViewById<View>(R.id.search_container)
                // The flag and the container visibility are changed together so they stay in step.
                fragment.searchVisible = false
                searchContainer.visibility = View.GONE

                // Update the filter info text based on the switch state.
                fragment.filterActiveInfoText.text = if (searchInfo.hideEmptyRows)
                    // The third format argument is the hide-values suffix in parentheses when the
                    // switch is on, and an empty string when it is off.
                    String.format(
                        fragment.getString(R.string.ol_lab_filter_active_info_text),
                        searchInfo.key,
                        "(" + fragment.getString(R.string.ol_lab_filter_active_info_hide_values_suffix) + ")"
                    )
                else
                    String.format(
                        fragment.getString(R.string.ol_lab_filter_active_info_text),
                        searchInfo.key,
                        ""
                    )

                // Redraw.
                fragment.renderGrid()
            }
            // Reset the search filter.
            else -> {
                val searchInfo = fragment.filterState
                // This logs the blank state from before the reset below.
                val tmpLog = String.format(
                    "onCreateView::ol_lab_search_btn_reset::onClick: %s",
                    searchInfo.isBlank
                )
                Logger2.verbose(fragment.logTag, tmpLog)
                // The reset happens in order: clear the key, fall back to the default, then let
                // the first widget's configuration override it.
                searchInfo.key = ""
                searchInfo.hideEmptyRows = searchInfo.defaultHideEmptyRows
                view.findViewById<EditText>(R.id.ol_lab_search_input).setText("")

                // Take the "hide empty rows" default from the first widget's configuration, if it is a text grid.
                try {
                    // widgets[0] throws on an empty list. The catch below then leaves
                    // hideEmptyRows at the default set above.
                    val configuration = fragment.widgets[0].patientFilter
                    if (configuration is WidgetParameterConfig)
                        searchInfo.hideEmptyRows = configuration.valid
                } catch (e: Exception) {
                    // The exception itself is not logged, only this fixed message.
                    Logger2.error(
                        fragment.logTag,
                        String.format("Cannot set hideEmptyRows for WidgetParameterConfig")
                    )
                }
                // The switch is set only after any override, so it shows the final value.
                fragment.hideEmptyRowsSwitch.isChecked = searchInfo.hideEmptyRows

                // Update the filter info text based on the switch state.
                fragment.filterActiveInfoText.text = if (searchInfo.hideEmptyRows)
                    String.format(
                        fragment.getString(R.string.ol_lab_filter_active_info_text),
                        searchInfo.key,
                        "(" + fragment.getString(R.string.ol_lab_filter_active_info_hide_values_suffix) + ")"
                    )
                else
                    String.format(
                        fragment.getString(R.string.ol_lab_filter_active_info_text),
                        searchInfo.key,
                        ""
                    )

                // Redraw.
                fragment.renderGrid()

                // This is checked after the key has been cleared. The container is hidden only
                // when isBlank() reports true.
                if (searchInfo.isBlank)
                    fragment.filterActiveContainer.visibility = View.GONE

                // Hide the soft keyboard if it is open.
                fragment.olActivity?.hideKeyboard()

                // Hide the entire search container and reset the visibility flag.
                val searchContainer = fragment.view!!.findViewById<View>(R.id.search_container)
                fragment.searchVisible = false
                searchContainer.visibility = View.GONE
            }
        }
    }
}
