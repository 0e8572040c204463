package app.diary.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2

/**
 * Asks the notes screen for its next page once the list is scrolled down to its last row, while
 * the server reports more notes and no page is already on its way.
 */
class NotesScrollListener(
    private val fragment: PatientNotesFragment,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy <= 0 || fragment.isLoading || !fragment.moreItemsAvailable) {
            return
        }
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) {
            fragment.isLoading = true
            fragment.currentPage++
            Logger2.verbose(fragment.logTag, String.format("onScrolled: loading page %d", fragment.currentPage))
            fragment.fetchNotes()
        }
    }
}
