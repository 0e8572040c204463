package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

class ReasonSelectionClickListener(
    private val dialog: DiaryMediaDialog,
    private val type: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val g = dialog
        when (type) {

            Cancel -> {
                // Cancel arrives as an error named USER_CANCEL so the caller can tell it from a
                // confirmed selection. With no listener set, the dialog just closes.
                g.listener?.onError(UMSError("USER_CANCEL"))
                g.dismiss()
            }

            Confirm -> {
                Logger2.debug(g.tag, String.format("confirmButton::onClick"))
                g.listener?.onSuccess(g.recyclerAdapter.selectedItems)
                g.dismiss()
            }

            else -> {
                // -- Unselect
                Logger2.debug(g.tag, String.format("unselectAllButton::onClick"))
                val adapter = g.recyclerAdapter
                Logger2.verbose(adapter.tag, "unselectAll")
                // Clears the selection in place and redraws every row. The dialog stays open.
                adapter.selectedItems.clear()
                adapter.notifyDataSetChanged()
            }

        }
    }

    companion object {
        const val Cancel = 0
        const val Confirm = 1
        const val Unselect = 2
    }

}
