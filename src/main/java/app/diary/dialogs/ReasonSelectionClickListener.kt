/*
 * Handles clicks on DiaryMediaDialog's buttons by type code. Cancel reports a UMSError
 * "USER_CANCEL" to the listener and closes the dialog. Confirm passes the adapter's selectedItems
 * and closes it. Any other code clears every selection and leaves the dialog open.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

class ReasonSelectionClickListener(
    private val dialog: DiaryMediaDialog,
    private val type: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {

            Cancel -> {
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }

            Confirm -> {
                Logger2.debug(dialog.tag, String.format("confirmButton::onClick"))
                dialog.listener?.onSuccess(dialog.recyclerAdapter.selectedItems)
                dialog.dismiss()
            }

            else -> {
                // -- Unselect
                Logger2.debug(dialog.tag, String.format("unselectAllButton::onClick"))
                val adapter = dialog.recyclerAdapter
                Logger2.verbose(adapter.tag, "unselectAll")
                adapter.selectedItems.clear()
                // Every row is redrawn so that no row still shows as selected.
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
