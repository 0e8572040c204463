/*
 * Carries one action, fixed at construction, for a DiaryRecordsDialog button; every action works
 * through the dialog's listener or its recyclerAdapter.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

/**
 * Handles the buttons of DiaryRecordsDialog: 0 cancels, 1 confirms with the selected items, and
 * any other value clears the selection.
 */
class SelectionDialogClickListener
internal constructor(
    private val dialog: DiaryRecordsDialog,
    private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0                    -> {
                // CANCEL
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }
            1                    -> {
                // CONFIRM
                Logger2.debug(dialog.tag, java.lang.String.format("confirmButton::onClick"))
                // Hands over the adapter's selectedItems collection itself; with a null listener
                // the dialog just closes.
                dialog.listener?.onSuccess(dialog.recyclerAdapter.selectedItems)
                dialog.dismiss()
            }
            else                 -> {
                // UNSELECT ALL
                Logger2.debug(dialog.tag, java.lang.String.format("unselectAllButton::onClick"))
                val adapter = dialog.recyclerAdapter
                Logger2.verbose(adapter.tag, "unselectAll")
                // Clearing the selection does not redraw any rows by itself, so
                // notifyDataSetChanged rebinds every row.
                adapter.selectedItems.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }

}
