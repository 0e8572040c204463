/*
 * Shows diary entries as rows, laying out each entry through the noteHolder of a FormulaToken
 * holder. The meta data config and row listener come from this adapter's fields, so set them
 * before rows are created or bound; updateAttachmentViews redraws only the rows that reference a
 * given media id.
 */
package app.adapter

import com.dorsaza.app.digistatmobile.R

import android.view.ViewGroup
import app.archive.Logger2
import androidx.recyclerview.widget.RecyclerView
import app.diary.model2.DiaryEntry
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetaDataConfigDTO

class NoteAdapter(
    val items: ArrayList<DiaryEntry>
) : RecyclerView.Adapter<NoteRowHolder>() {

    val logTag = NoteAdapter::class.java.simpleName

    var listener: RowListener? = null
    var metaData: DiaryMetaDataConfigDTO? = null
    var diaryPatientConfig: DiaryConfigDTO? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteRowHolder {
        val view = androidx.savedstate.SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_scs, parent, false)!!

        return FormulaToken(view).apply {
            // Copied only when the holder is created, so later metaData changes don't reach
            // existing holders.
            this.noteHolder.metaConfig = this@NoteAdapter.metaData
        }
    }

    override fun onBindViewHolder(holder: NoteRowHolder, position: Int) {
        val data = items[position]

        if (holder is FormulaToken) {
            Logger2.debug(logTag, "onBindViewHolder: pos=%d, note=%s".format(position, data))

            holder.noteHolder.apply {
                initLayout(data)
                // A null listener leaves a recycled holder's earlier noteListener in place.
                this@NoteAdapter.listener?.let { this.noteListener = it }
            }
        }
    }

    /** Redraws the rows that show the attachment with media id [itemId]. */
    fun updateAttachmentViews(itemId: Long) {
        // Ids are compared as text, so itemId 42 matches media id "42"; each matching row is
        // notified, and entries with null media never match.
        items.forEachIndexed { position, entry ->
            if (entry.media.any { it.media?.id == itemId.toString() }) notifyItemChanged(position)
        }
    }
}
