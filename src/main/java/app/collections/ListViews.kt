package app.collections

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/**
 * Sets a RecyclerView up as a plain vertical list, one divider between rows.
 */
fun RecyclerView.setupListView() {
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
}
