/*
 * Sends a click to one of several handlers, chosen by kind. Each kind casts target and payload to
 * fixed types, so a listener built with objects of the wrong types for its kind throws
 * ClassCastException when clicked. Kinds 0 and 8 pass a patient id to an adapter's listener, and
 * kind 1 logs a label item and passes it to a grid's listener. Kinds 2 and 3 log the item, kind 4
 * opens the diary note editor, kind 5 toggles a note, kind 6 cancels a date range picker, kind 7
 * selects an order, and any other kind passes a string on.
 */
package app.adapter

import android.view.View
import app.callbacks3.ClickAction2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import app.ui.attachment.DiaryNoteHolder
import app.diary.model2.DiaryEntry
import app.diary.ui.DiaryNoteFragment2
import core.PatientData
import app.ui.grid.GridWidgetView
import app.velrarel.GridLabelInfo
import app.velrarel.LabelItem
import app.archive.Logger2
import app.adapter2.DomainItemAdapter
import app.adapter2.PatientOrderAdapter
import app.adapter2.StringListAdapter
import app.model.display.Order
import app.ui.listeners.DateRangePicker
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment

// One click listener shared by several lists; kind selects what target and payload are.
class TaggedClickListener(val kind: Int, val target: Any, val payload: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val adapter = this.target as DomainAdapter
                // The adapter's listener is read at click time; if it is null, the click is
                // ignored.
                adapter.listener?.onClick((this.payload as PatientData).id)
            }
            1 -> {

                val gridView = this.target as GridWidgetView
                val item = this.payload as LabelItem

                // The item is logged under the grid's TAG before it is passed to the grid's
                // listener.
                androidx.savedstate.SavedStateHelpers.logInfo(
                    "viewNoHeaderInclude::onClick item=%s", 1, gridView.TAG, arrayOf<Any?>(item))
                gridView.clickListener.onClick(item)
            }
            2 -> {

                // Kinds 2 and 3 cast their payloads to different label types: LabelItem here and
                // GridLabelInfo for kind 3.
                val labFragment = this.target as LaboratoryPageFragment
                val item = this.payload as LabelItem

                androidx.savedstate.SavedStateHelpers.logInfo(
                    "viewNoHeaderInclude::onClick item=%s", 1, labFragment.logTag, arrayOf<Any?>(item))
            }
            3 -> {

                val micFragment = this.target as MicrobiologyFragment
                val item = this.payload as GridLabelInfo

                androidx.savedstate.SavedStateHelpers.logInfo(
                    "viewNoHeaderInclude::onClick item=%s", 1, micFragment.logTag, arrayOf<Any?>(item))
            }
            4 -> {
                val fragment = this.target as DiaryNoteFragment2
                // Editing starts only while the clicked view is enabled.
                val isEnabled = view.isEnabled


                Logger2.verbose(DiaryNoteFragment2::class.java.simpleName, String.format("editNoteBodyMainContainer: isEnabled=%s", isEnabled))
                if (view.isEnabled) {
                    Logger2.verbose(DiaryNoteFragment2::class.java.simpleName,
                        String.format("editNoteBodyMainContainer::onClick: %s", fragment.note))

                    val attachmentList = fragment.attachmentContainer
                    val hasErrors = attachmentList.hasErrors()
                    val config = this.payload as DiaryConfigDTO

                    // If the attachments have errors, the editor opens only after the user
                    // confirms through the activity's connectionHelper. Without an activity or
                    // helper, no dialog is shown.
                    if (hasErrors) {
                    val act = fragment.drActivity
                    val manager = act?.connectionHelper
                    if(manager!=null){
                        manager.showConfirmDialog(
                            fragment.getString(R.string.diary_note_errors_confirm),
                            object : app.dialog.ConfirmCallback {
                                // Confirming opens the editor in spite of the attachment errors.
                                override fun onConfirm() {
                                    // The !! on chartData and note throws NullPointerException if
                                    // either one is null when the user confirms.
                                    act?.startHtmlEditTextFragment(fragment.chartData!!, fragment.note!!, config)
                                    fragment.isNoteEdited = true
                                }

                                override fun onError(error: com.dorsaza.commonlib.exception.UMSError) {
                                }
                            })
                        }
                    }
                    else {
                        val act = fragment.drActivity
                        if (act != null) {
                            act.startHtmlEditTextFragment(fragment.chartData!!, fragment.note!!, config)
                        }


                        fragment.isNoteEdited = true
                    }
                }
            }
            5 -> {
                val holder = this.target as DiaryNoteHolder
                val data = this.payload as DiaryEntry
                // locked doubles as the expanded state: true means expanded, and each click flips
                // it. onExpandNote is called only when the note expands, never when it collapses.
                if (data.locked) {
                    holder.collapseNote()
                    data.locked = false
                } else {
                    holder.expandNote()
                    data.locked = true
                    val listener = holder.noteListener
                    listener?.onExpandNote(data)
                }
            }
            6 -> {
                val picker = this.target as DateRangePicker
                androidx.savedstate.SavedStateHelpers.logInfo("NegativeButtonClickListener", 0, picker.logTag, arrayOf<Any?>())
                // loading is cleared before the callback hears that no range was chosen.
                picker.loading = false

                val callback = this.payload as ClickAction2
                callback.onNoSelection()
            }

            7 -> {
                val adapter = this.target as PatientOrderAdapter


                val fragment = adapter.clickListener
                val item = this.payload as Order
                // The keyboard is hidden before the order is handed over. If the adapter has no
                // clickListener, neither step runs.
                val act = fragment?.bmActivity
                act?.hideKeyboard()

                fragment?.onOrderSelected(item, null)
            }
            8 -> {
                val adapter = this.target as DomainItemAdapter
                adapter.clickListener?.onClick((this.payload as PatientData).id)
            }


            else -> {
                // This branch catches every kind not listed above, including negative values.
                val adapter = this.target as StringListAdapter
                val item = this.payload as String
                Logger2.verbose(adapter.tag, String.format("onClick: item=%s", item))
                adapter.clickListener?.onClick(item)
            }
        }//when

    }


}
