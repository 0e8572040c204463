package app.diary.ui

import android.os.Handler
import android.view.View
import app.adapter.TextAdapter
import app.archive.Logger2
import app.carousel.TaskRunnable
import app.diary.dialogs.DeleteReasonDialog
import app.diary.dialogs.DiaryRecordsDialog
import app.diary.model2.DiaryAuthor

/**
 * Fills a diary dialog's list. Type 2 runs off the main thread: it reads the note authors of the
 * dialog's patient from the module's snapshot and posts them to the DiaryRecordsDialog through
 * [handler]. Type 3 runs on the main thread and shows the delete reasons in [data] in the
 * DeleteReasonDialog.
 */
class TaskRunner(
    val type: Int,
    val data: ArrayList<String>? = null,
    val dlg: Any,
    val handler: Handler? = null,
) : Runnable {

    override fun run() {
        if (type == 2) {
            val dialog = dlg as DiaryRecordsDialog
            val patient = dialog.itemSelector
            val metadata = if (patient != null) dialog.activity.drModule?.getPatientMetadata(patient.patientId) else null
            val authors = ArrayList<DiaryAuthor>()
            for (dto in metadata?.authors ?: emptyList()) {
                authors.add(DiaryAuthor(dto.ID ?: "", dto.Abbrev ?: "", dto.FirstName ?: "", dto.LastName ?: ""))
            }
            Logger2.verbose(dialog.tag, String.format("loadAuthors: found %d items", authors.size))
            handler!!.post {
                dialog.selectedRecords.clear()
                dialog.selectedRecords.addAll(authors)
                TaskRunnable(28, dialog).run()
            }
            return
        }
        val dialog = dlg as DeleteReasonDialog
        val reasons = data ?: ArrayList()
        val adapter = TextAdapter(reasons)
        adapter.callback = dialog.recyclerAdapter.callback
        dialog.recyclerAdapter = adapter
        dialog.recyclerView.adapter = adapter
        dialog.loaderView.visibility = View.GONE
        if (reasons.isEmpty()) {
            dialog.viewEmptyState.visibility = View.VISIBLE
        } else {
            dialog.recyclerView.visibility = View.VISIBLE
        }
    }
}
