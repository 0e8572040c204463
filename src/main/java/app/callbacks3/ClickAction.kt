package app.callbacks3

import androidx.core.util.Pair

/**
 * What a date range picker does when it closes: with the chosen start and end (epoch
 * milliseconds), or with no selection when it is cancelled.
 */
interface ClickAction {
    fun onSelection(selection: Pair<Long, Long>)

    fun onNoSelection()
}
