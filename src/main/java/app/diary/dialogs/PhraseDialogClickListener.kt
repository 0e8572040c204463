/*
 * Turns clicks on the phrase picker's buttons into actions. The action code is fixed at
 * construction: 0 closes the dialog with a USER_CANCEL error, 1 goes back to the phrase list, 2
 * saves the typed phrase, and any other value opens the new-phrase form. Saving and opening the
 * form both need the activity's permissionChecker to grant phraseEdit; otherwise a
 * restricted-permission OK dialog is shown. A save builds a subject or a category phrase DTO and
 * posts it through the drModule's apiService httpClient. All state is read from the
 * PhrasePickerDialog, so its onCreate must have run first.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.diary.NoteRequestCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError

/**
 * Keeps nothing but the dialog and the action code, and PhrasePickerDialog creates one instance
 * per button.
 */
class PhraseDialogClickListener
internal constructor(
    private val dialog: PhrasePickerDialog,
    private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // The listener hears of the cancel before the dialog closes; with a null listener the
            // dialog is only dismissed.
            0                    -> {
                // CANCEL
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }
            1                    -> dialog.showPhraseList()
            2                    -> {
                // CONFIRM
                Logger2.verbose(dialog.logTag, java.lang.String.format("confirmButton::onClick: listener: %s", dialog.listener))
                val activity = dialog.activity
                // Comparing with true means a null permissionChecker counts as lacking edit
                // rights, so the restricted dialog is shown instead.
                if (activity.permissionChecker?.phraseEdit == true) {
                    val category = dialog.category
                    val subject = dialog.subject
                    // The subject path needs the box ticked and a subject set; otherwise the
                    // category path runs. onCreate leaves the box unticked and hidden when subject
                    // is null.
                    if (dialog.checkSubjectOnly.isChecked && subject != null) {
                        val createOnlyForSubject = DiarySubjectPhraseDTO()
                        createOnlyForSubject.ID = 0
                        createOnlyForSubject.SubjectID = subject.id
                        createOnlyForSubject.Text = dialog.newPhraseEditText.text.toString()
                        // patientContext must be set before confirming; the !! throws if it is
                        // null.
                        val patientID: String = dialog.patientContext!!.patientId
                        val module = activity.drModule
                        if (module != null) {
                            val apiService = module.apiService
                            if (apiService != null) {
                                // When apiListener is null the request is skipped, not just its
                                // error report, and only a verbose log line is written.
                                if (apiService.apiListener == null) {
                                    Logger2.verbose(apiService.logTag, "addPhraseForSubject: IDRApiListener is null")
                                } else {
                                    val httpClient = apiService.httpClient
                                    if (httpClient != null) {
                                        // The patient id is inserted as is, so "P1" gives
                                        // "/api/diary/subject/phrase?patientID=P1".
                                        val url = java.lang.String.format("/api/diary/subject/phrase?patientID=%s", patientID)
                                        androidx.savedstate.SavedStateHelpers.logInfo("addPhraseForSubject: requesting url %s", 1,
                                                apiService.logTag, arrayOf<Any?>(url))
                                        val headers = apiService.headers
                                        // The subject path passes 2 here, where the category path
                                        // passes 1.
                                        val requestCallback = NoteRequestCallback(apiService, patientID, 2)
                                        // The response callback is typed to DiarySubjectPhraseDTO
                                        // and gets the NoteRequestCallback as its handler before
                                        // the request is sent.
                                        val responseCallback = ObjectCallback(DiarySubjectPhraseDTO::class.java, 0)
                                        responseCallback.handler = requestCallback
                                        httpClient.postWithParamsCallback(url, createOnlyForSubject, headers, responseCallback)
                                    } else {
                                        Logger2.verbose(apiService.logTag, "addPhraseForSubject: httpClient is null")
                                        // A missing httpClient is reported straight to the
                                        // apiListener as a null result with a 500 CodedError, so
                                        // the caller still gets an answer.
                                        apiService.apiListener?.onAddPhraseForSubject(patientID, null,
                                                CodedError("Http not configured", 500, null))
                                    }
                                }
                            } else {
                                // Unlike a missing httpClient, a missing apiService or module only
                                // logs a warning and tells no listener.
                                Logger2.warn(module.TAG, "addPhraseForSubject:: WARN: apiService is null")
                            }
                        } else {
                            Logger2.warn(activity.logTag, "addPhraseForSubject::WARN module is null")
                        }
                    } else {
                        // The category path needs category to be set; the !! throws otherwise, as
                        // it would already have in loadStandardPhrases.
                        val bts = DiaryCategoryPhraseDTO()
                        bts.ID = 0
                        bts.CategoryID = category!!.id
                        bts.Text = dialog.newPhraseEditText.text.toString()
                        val patientID: String = dialog.patientContext!!.patientId
                        val module = activity.drModule
                        if (module != null) {
                            val apiService = module.apiService
                            if (apiService != null) {
                                if (apiService.apiListener == null) {
                                    Logger2.verbose(apiService.logTag, "addPhraseForCategory: IDRApiListener is null")
                                } else {
                                    val httpClient = apiService.httpClient
                                    if (httpClient != null) {
                                        // Same URL building as the subject path, with patientID
                                        // appended unencoded.
                                        val url = java.lang.String.format("/api/diary/category/phrase?patientID=%s", patientID)
                                        androidx.savedstate.SavedStateHelpers.logInfo("addPhraseForCategory: requesting url %s", 1,
                                                apiService.logTag, arrayOf<Any?>(url))
                                        val headers = apiService.headers
                                        val requestCallback = NoteRequestCallback(apiService, patientID, 1)
                                        val responseCallback = ObjectCallback(DiaryCategoryPhraseDTO::class.java, 0)
                                        responseCallback.handler = requestCallback
                                        // The request body is the category DTO, and the response
                                        // is typed to DiaryCategoryPhraseDTO.
                                        httpClient.postWithParamsCallback(url, bts, headers, responseCallback)
                                    } else {
                                        Logger2.verbose(apiService.logTag, "addPhraseForCategory: httpClient is null")
                                        apiService.apiListener?.onAddPhraseForCategory(patientID, null,
                                                CodedError("Http not configured", 500, null))
                                    }
                                }
                            } else {
                                Logger2.warn(module.TAG, "addPhraseForCategory:: WARN: apiService is null")
                            }
                        } else {
                            Logger2.warn(activity.logTag, "addPhraseForCategory::WARN module is null")
                        }
                    }
                    // Runs after every save branch, including those that only log, so the form
                    // always returns to the list; this method does not add the new phrase to the
                    // adapter's data itself.
                    dialog.showPhraseList()
                } else {
                    // If connectionHelper is null, no message appears and the click has no visible
                    // effect.
                    activity.connectionHelper?.showOkDialog(
                            activity.getString(R.string.user_permission_restricted), null)
                }
            }
            else                 -> {
                // ADD_NEW
                val activity = dialog.activity
                // Same permission rule as confirm: a null checker or a false phraseEdit blocks the
                // form.
                if (activity.permissionChecker?.phraseEdit == true) {
                    // Clears any earlier text and puts the cursor in the box so typing can start
                    // at once.
                    dialog.newPhraseEditText.setText("")
                    dialog.newPhraseEditText.requestFocus()
                    dialog.newPhraseContainer.visibility = View.VISIBLE
                    // Hides the list and the empty-state view so only the form shows;
                    // showPhraseList undoes each of these changes.
                    dialog.phrasesRecyclerView.visibility = View.GONE
                    dialog.viewEmptyState.visibility = View.GONE
                    dialog.confirmButtonContainer.visibility = View.VISIBLE
                    // Back replaces close while the form is open, so action 1 is the way back to
                    // the list; missing containers are skipped through the safe call.
                    dialog.findViewById<View>(R.id.btn_phrase_picker_add_new_container)?.setVisibility(View.GONE)
                    dialog.findViewById<View>(R.id.btn_phrase_picker_back_container)?.setVisibility(View.VISIBLE)
                    dialog.findViewById<View>(R.id.btn_phrase_picker_close_container)?.setVisibility(View.GONE)
                } else {
                    activity.connectionHelper?.showOkDialog(
                            activity.getString(R.string.user_permission_restricted), null)
                }
            }
        }
    }
}
