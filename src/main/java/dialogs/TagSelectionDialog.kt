package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import app.archive.Logger2
import app.dialog.ResultCallback
import app.diary.model2.DiaryTag
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

/**
 * Lets the user tick any of the diary's tags. Confirm hands the ticked tags to listener.onSuccess
 * as an ArrayList<DiaryTag>; cancel only closes the dialog.
 */
class TagSelectionDialog(val activity: DRActivity) : Dialog(activity) {

    val logTag: String = TagSelectionDialog::class.java.simpleName

    var listener: ResultCallback? = null

    /** The tags offered. */
    var tags: ArrayList<DiaryTag>? = null

    /** The tags ticked; filled by the caller before show() and kept in step with the list. */
    val selectedItems = ArrayList<DiaryTag>()

    lateinit var listView: ListView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.dialog_tags)
        Logger2.debug(logTag, "onCreate")

        val items: List<DiaryTag> = tags ?: ArrayList()
        listView = findViewById(R.id.tagsList)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, items.map { it.label })
        // A tag counts as ticked when one with the same id is in selectedItems.
        items.forEachIndexed { i, tag ->
            listView.setItemChecked(i, selectedItems.any { it.id == tag.id })
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val tag = items[position]
            selectedItems.removeAll { it.id == tag.id }
            if (listView.isItemChecked(position)) {
                selectedItems.add(tag)
            }
        }

        findViewById<Button>(R.id.cancelButton).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            Logger2.debug(logTag, String.format("onConfirm: items=%s", selectedItems))
            listener?.onSuccess(ArrayList(selectedItems))
            dismiss()
        }
    }
}
