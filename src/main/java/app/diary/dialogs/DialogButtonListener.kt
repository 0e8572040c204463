/*
 * Handles the three buttons of DiaryRecordsDialog, chosen by the index given at construction: 0
 * cancels, 1 confirms, and any other value clears the selection while leaving the dialog open.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

class DialogButtonListener(
    val dialog: DiaryRecordsDialog,
    val buttonIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (buttonIndex) {
            0 -> {
                val msg = "cancelButton::onClick".format()
                Logger2.debug(dialog.tag, msg)
                // With no listener set, nothing is reported, but the dialog is still dismissed.
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }

            1 -> {
                val msg = "confirmButton::onClick".format()
                Logger2.debug(dialog.tag, msg)
                dialog.listener?.onSuccess(dialog.recyclerAdapter.selectedItems)
                dialog.dismiss()
            }

            else -> {
                val msg = "unselectAllButton::onClick".format()
                Logger2.debug(dialog.tag, msg)
                val adapter = dialog.recyclerAdapter
                Logger2.verbose(adapter.tag, "unselectAll")
                // Any row's check state may have changed, so the whole list is redrawn.
                adapter.selectedItems.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }
}
