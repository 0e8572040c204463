package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import app.diary.model2.ItemEntry
import app.vitals.datasets.CallbackHandler
import recycler.BaseRecyclerAdapter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

/**
 * Shows one row per ItemEntry in data, all with the single view type 0.
 */
class NoteHistoryAdapter(val data: ArrayList<ItemEntry>): BaseRecyclerAdapter() {

    private val tag = NoteHistoryAdapter::class.java.simpleName

    var presenter: CallbackHandler? = null
    var activity: DRActivity? = null

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        val ret = data.size
        Logger2.verbose(tag, String.format("getItemCount: ret: %d", ret))
        return ret
    }

    /**
     * OnBindViewHolder(holder, position)
     *
     * Implementation brings data into the views
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws ClassCastException for a holder that is not a BaseTextViewHolder; other
        // subtypes match no branch and are not bound.
        val item = holder as BaseTextViewHolder
        val entry = data[position]
        when(item) {
            is ImageTextViewHolder -> {
                item.titleView.text = entry.text
                // The last argument separates the two click targets of one entry: 0 for the title,
                // 1 for the image.
                item.titleView.setOnClickListener(ValidateCodeFragment(this, entry, 0))

                // the second view is only shown when the activity's flag allows it
                val drActivity = activity
                val showEdit: Boolean
                // A null activity or a null permissionChecker also hides the image.
                showEdit = if (drActivity != null) {
                    val permissionChecker = drActivity.permissionChecker
                    permissionChecker != null && permissionChecker.phraseEdit
                } else { false }
                if (showEdit) {
                    item.thumbnailView.visibility = View.VISIBLE
                    item.thumbnailView.setOnClickListener(ValidateCodeFragment(this, entry, 1))
                } else {
                    // Rows are recycled, so visibility is set in both branches; GONE also removes
                    // the image's space.
                    item.thumbnailView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * OnCreateViewHolder(parent, viewType)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.entry_media_tag, parent, false)
        return ImageTextViewHolder(v)
    }
}
