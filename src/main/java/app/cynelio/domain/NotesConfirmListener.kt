/*
 * Handles one button of the order detail screen, picked by the action code given at construction:
 * 0 opens the allergy dialog, 1 goes back, and any other value confirms the order action.
 * Confirming first brings the action's notes in line with the typed text and the session times,
 * then checks the notes view, followed by the action's notes, fields and mode. When every check
 * passes, it shows the warning layout, hides the main action view, sends a PerformActionMessage as
 * XML through the module's service and logs a clinical event; a failed check instead shows a toast
 * when an activity is attached.
 */
package app.cynelio.domain

import android.view.View
import app.archive.Logger2
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.ActionType
import app.message.PerformActionMessage
import app.model.Note
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.service.DGMService
import util.ToastUtils

/** Click handler of the order detail screen; [action] selects the handled button (0, 1 or confirm). */
class NotesConfirmListener(private val ord: OrderDetailFragment, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            // With no activity attached, the ?. chain does nothing.
            0 -> ord.bmActivity?.showAllergyDialog(ord.domainItem?.logText)
            1 -> ord.bmActivity?.onBackPressedDispatcher?.onBackPressed()
            else -> {
                Logger2.verbose(
                    ord.TAG2, String.format(
                        "onLayoutReady::buttonConfirm::onClick: hasFutureExecutionTime=%s",
                        ord.notesView.hasFutureExecutionTime()
                    )
                )
                // Note 1 carries the note text; it is removed when the text is blank.
                val noteText = ord.action.text
                val map = ord.action.notes
                val hasCodeNote = map[1] != null
                // Blank text, empty included, drops an existing note 1. Non-blank text adds note 1
                // only when none exists, so an existing note 1 keeps its earlier text at this
                // step.
                if (noteText.isEmpty() || noteText.isBlank()) {
                    if (hasCodeNote) {
                        map.remove(1)
                    }
                } else if (!hasCodeNote) {
                    ord.action.add(Note(1, noteText))
                }

                // Note 5 is present only while the session values differ.
                val session = ord.session
                val map2 = ord.action.notes
                val containsKey = map2[5] != null
                // The two times are compared with equals. Example: initialTime 10:00 and execTime
                // 10:15 add note 5 with empty text, which must gain non-blank text before the
                // blank-note check below, or sending is blocked.
                if (session.initialTime != session.execTime) {
                    if (!containsKey) {
                        ord.action.add(Note(5, ""))
                    }
                } else if (containsKey) {
                    map2.remove(5)
                }

                val notesView = ord.notesView
                // Any edited note id here blocks sending with the skipped-notes toast. This check
                // runs before the future-time check, so at most one of the two toasts shows.
                val missingItems = notesView.editedNoteIds
                Logger2.verbose(
                    notesView.TAG, String.format(
                        "isValid: missing items: %d, supplyed: %d, data: %s",
                        missingItems.size, notesView.notes.size, notesView.notes
                    )
                )
                if (missingItems.size != 0) {
                    val appActivityReference = ord.bmActivity
                    if (appActivityReference != null) {
                        ToastUtils.showToast(
                            appActivityReference,
                            ord.getString(R.string.text_skippedNotes)
                        )
                    }
                } else if (ord.notesView.hasFutureExecutionTime()) {
                    val appActivityReference = ord.bmActivity
                    if (appActivityReference != null) {
                        ToastUtils.showToast(
                            appActivityReference,
                            ord.getString(R.string.text_DosageSerialLostHint)
                        )
                    }
                } else {
                    // The view's notes are copied only after both view checks pass, so a failed
                    // check leaves the action without them.
                    for ((key, value) in ord.notesView.notes) {
                        ord.action.add(Note(key, value))
                    }

                    // return@validation leaves only this block and falls through to the
                    // skipped-notes toast after it. The plain return after sending leaves onClick
                    // entirely and skips that toast.
                    run validation@{
                        // A changed field requires a non-empty note 4.
                        if (ord.order.printable) {
                            for (field in ord.action.properties) {
                                if (field.isChanged) {
                                    // Every changed field looks up the same note 4, so the loop
                                    // stops at the first changed field once note 4 exists. An
                                    // existing empty note 4 blocks sending, while a missing one
                                    // lets this check pass.
                                    val note = ord.action.notes[4]
                                    if (note != null) {
                                        if (note.text.length == 0) {
                                            return@validation
                                        }
                                        break
                                    }
                                }
                            }
                        }
                        val notes = ord.action.notes
                        val arrayList = ArrayList<Int?>()
                        for (note in notes.values) {
                            // Any note that is empty or blank blocks sending. The
                            // collected ids are only tested for emptiness.
                            if (note.text.length == 0 ||
                                note.text.isBlank()
                            ) {
                                arrayList.add(note.id)
                            }
                        }
                        // Reached only when every note in the action has non-blank text; otherwise
                        // the block ends and the toast shows.
                        if (arrayList.isEmpty()) {
                            var isValid = true
                            for (field in ord.action.properties) {
                                // Example: a changed field with caption "2 mg" passes, while an
                                // unchanged field whose value is "0" or null fails and skips
                                // sending.
                                val text = (if (field.isChanged) field.caption else field.value) ?: ""
                                // A field's shown value is its caption if changed, otherwise its
                                // value. An empty value or exactly "0" blocks sending.
                                if (text.length <= 0 || text == "0") {
                                    isValid = false
                                    break
                                }
                            }
                            if (isValid) {
                                var isUpdate = false
                                if (ord.order.details.actionType === ActionType.UPDATE) {
                                    isUpdate = true
                                }
                                // Only a MODIFY action with no changed properties on an order
                                // whose action type is not UPDATE is held back, and it gets the
                                // skipped-notes toast.
                                if (ord.action.mode !== ActionMode.MODIFY ||
                                    ord.action.hasChangedProperties() ||
                                    isUpdate
                                ) {
                                    // The views switch even when no module is found and no message
                                    // is sent.
                                    ord.warningLayout?.visibility = View.VISIBLE
                                    ord.mainActionView.visibility = View.GONE
                                    val bcmaModule = ord.bmActivity?.bmModule
                                    if (bcmaModule != null) {
                                        val service =
                                            bcmaModule.serviceHolder!!.holder as DGMService
                                        val order = ord.order
                                        val orderAction = ord.action
                                        // The message carries the order, the action with every
                                        // note added above, and the session.
                                        service.sendMessageAsync(
                                            PerformActionMessage(
                                                order,
                                                orderAction,
                                                ord.session
                                            ).toXml()
                                        )
                                    }
                                    // Runs after the message was queued. The !! throws if
                                    // domainItem, item or patient is null.
                                    val loggedModule = ord.bmActivity?.bmModule
                                    DGMClinicalLogHelper.sendClinicalEvent(
                                        loggedModule,
                                        DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_BCMA_PERFORM_ACTION,
                                        String.format(
                                            "patient code: %s, action: %s, order: %s",
                                            ord.domainItem?.item?.patient!!.codeText,
                                            ord.action
                                                .mode,
                                            ord.order.orderId
                                        )
                                    )
                                    // Leaving onClick here keeps the fallback toast below from
                                    // showing after a send.
                                    return
                                }
                            }
                        }
                    }
                    // Reached after any failed validation: an empty note 4, a blank note, an empty
                    // or "0" field value, or a MODIFY with nothing changed.
                    val appActivityReference = ord.bmActivity
                    if (appActivityReference != null) {
                        ToastUtils.showToast(
                            appActivityReference,
                            ord.getString(R.string.text_skippedNotes)
                        )
                    }
                }
            }
        }
    }
}
