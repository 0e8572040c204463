/*
 * Handles the three DiaryStatusDialog buttons by the action code fixed at construction: 0 cancels,
 * 1 confirms, and any other value clears the selection and keeps the dialog open.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

class DiaryStatusButtonListener(val dialog: DiaryStatusDialog, val action: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                // The USER_CANCEL error reaches the callback before dismiss; with no listener set,
                // the dialog still closes.
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }
            1 -> {
                Logger2.debug(dialog.tag, "confirmButton::onClick")
                dialog.listener?.onSuccess(dialog.recyclerAdapter.selectedItems)
                dialog.dismiss()
            }
            else -> {
                Logger2.debug(dialog.tag, "unselectAllButton::onClick")
                val adapter = dialog.recyclerAdapter
                Logger2.verbose(adapter.logTag, "unselectAll")
                adapter.selectedItems.clear()
                // Redraws all rows after the clear, so they render from the now empty selection.
                adapter.notifyDataSetChanged()
            }
        }
    } // onClick()

} // DiaryStatusButtonListener
