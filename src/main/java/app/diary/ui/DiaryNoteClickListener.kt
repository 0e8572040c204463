/*
 * Handles clicks on the diary note editing screen: each listener instance is fixed to one integer
 * action code, and it reads and changes the shared DiaryNoteFragment2 host (its note, mode,
 * patient, saving flag and helpers) to open the matching dialog, picker or external activity.
 * Saving validates the note and checks attachment errors. It then copies the attachments into the
 * note, maps the note to a DTO and sends it through the host activity, as an edit when mode is 1
 * or an add otherwise, guarded by host.isSaving. The subject, signature, category, tag and audio
 * dialogs get callbacks built around the host and are stored as the activity's activeDialog, while
 * the camera and file pickers are started with request codes for the activity to handle. Several
 * branches skip their work when host.diaryActivity is null, while others force patient, note,
 * module or session values with !! and throw if they are absent.
 */
package app.diary.ui

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import app.archive.Logger2
import app.style.ImageError as AttachmentError
import app.callbacks3.SignatureCallback
import app.callbacks3.UiCallback
import app.access.BarcodeCallbackHandler as CategoryCallback
import app.collections.KindComparator
import app.diary.dialogs.DiaryCategoryDialog
import app.diary.dialogs.PatientSignatureDialog
import app.diary.dialogs.RecordDialog
import app.diary.dialogs.SubjectSelectionDialog
import app.diary.model2.DiaryTag
import app.diary2.DismissClearer
import app.mappers.DiaryNoteMapper
import app.messages.ToastUtils
import state.MediaTypeResolver as NoteStatus
import app.cynelio.listeners.DatePickerCallback as DateSetListener
import app.ui.listeners.NoteDatePicker
import app.ui.util2.DateUtils2
import app.util2.PermissionUtils
import app.vitals.datasets.CallbackHandler
import app.dialog.ConfirmCallback
import app.vitals.datasets.DelegatingCallback
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.DRModule
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import app.ui.dispatch.TaskDispatcher
import kotlin.jvm.internal.Ref
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/**
 * Each instance is bound to one host fragment and one action code chosen at construction, and
 * onClick switches on that code, so the same class serves many buttons. The host is both the data
 * source and the target of every callback built here.
 */
class DiaryNoteClickListener (
    val host: DiaryNoteFragment2,
    val action: Int
) : View.OnClickListener  {

    /**
     * Only the subject and signature branches read the view argument, and they ignore disabled
     * views; the other branches act on host state alone.
     */
    override fun onClick(view: View?) {
        when (action) {
            // Runs validation, then either asks the user to confirm past attachment errors or
            // sends the note. Mode 1 edits an existing note, and any other mode adds a new one.
            9 -> {
                // SAVE: confirm record button:
                val message = "confirmButtonImage::onClick: mode=%d, %s".format(
                    host.mode, host.note)
                Logger2.verbose(host.logTag, message)

                // While a previous save request is still marked as in flight, a second tap only
                // logs and returns.
                if (host.isSaving)
                {
                    Logger2.info(host.logTag, "confirmButtonImage::onClick: saving request already sent")
                    return
                }
                val _mode: Int = host.mode
                // The attachment list is read once here and later copied into the note's media
                // just before mapping.
                val attachments = host.noteAttachments
                when (_mode) {
                    // Mode 1 is the edit case, and it ends in editPatientNote.
                    1 -> {
                        val errorMessage: String?
                        if (host.note!!.isValid())
                        {
                            val attachmentContainer = host.attachmentContainer
                            // With attachment errors the note is not sent; a confirm dialog is
                            // shown instead, with a DelegatingCallback built from code 10 and the
                            // host. If the activity or its connectionHelper is null, the tap has
                            // no visible effect.
                            if (attachmentContainer.hasErrors())
                            {
                                val activity: BaseActivity? = host.diaryActivity
                                if(activity != null) {
                                    val dialogHelper = activity.connectionHelper
                                    if(dialogHelper != null) {
                                        errorMessage = host.getString(R.string.attachments_error)
                                        dialogHelper.showConfirmDialog(
                                            errorMessage,
                                            DelegatingCallback(10, host)
                                        )
                                    }
                                }
                            }
                            else
                            {
                                val activity: BaseActivity? = host.diaryActivity
                                val serviceHelper = activity?.serviceHelper
                                // Throws if the activity, its service helper or the user session
                                // is missing. The session supplies the user id and abbreviation
                                // passed into the DTO.
                                val userInfo = serviceHelper!!.userModule.session!!
                                // Clearing before addAll makes the media list exactly the current
                                // attachment set, so repeated saves do not pile up duplicate
                                // entries.
                                host.note!!.media.clear()
                                host.note!!.media.addAll(attachments)

                                // The DTO is built after the media were replaced, so it reflects
                                // the current attachments.
                                val noteDTO = DiaryNoteMapper.toDTO(host.note!!,
                                    userInfo.userId,
                                    userInfo.abbrev)

                                Logger2.info(host.logTag, "confirmButtonImage::noteDTO=%s".format(noteDTO.toString()))
                                // Checked again right before the flag is set, so only one request
                                // is issued while isSaving is true.
                                if (host.isSaving)
                                {
                                    Logger2.info(host.logTag, "confirmButtonImage::onClick: saving request already sent")
                                    return

                                }

                                // Update note on WS:
                                host.isSaving = true
                                // isSaving is never cleared anywhere in this class, so later saves
                                // stay blocked until other code resets it. The patient must be
                                // non-null here.
                                host.diaryActivity?.editPatientNote(host.patient!!.patientId, noteDTO)
                            }

                        }
                        else
                        {
                            // An invalid note is never sent. The user gets a mandatory-field
                            // toast, shown only when the activity exists.
                            Logger2.warn(host.logTag, "confirmButtonImage: WARN! Edit: Invalid note=%s".format(host.note))

                            val activity: BaseActivity? = host.diaryActivity
                            if(activity != null){
                                errorMessage = host.context?.getString(R.string.validation_mandatory_field)
                                ToastUtils.showMessage(activity, errorMessage)
                            }
                        }
                    }
                    else -> {
                        // Add case: it runs the same validity, attachment and duplicate-request
                        // checks as the edit case and ends in addPatientNote instead.
                        if (host.note!!.isValid())
                        {
                            val attachmentContainer = host.attachmentContainer
                            if (attachmentContainer.hasErrors())
                            {
                                val activity: BaseActivity? = host.diaryActivity
                                if(activity != null) {
                                    val dialogHelper = activity.connectionHelper
                                    if(dialogHelper != null) {
                                        dialogHelper.showConfirmDialog(
                                            host.getString(R.string.attachments_error),
                                            DelegatingCallback(10, host)
                                        )
                                    }
                                }
                            }
                            else
                            {
                                val activity: BaseActivity? = host.diaryActivity
                                val serviceHelper = activity?.serviceHelper
                                val userInfo = serviceHelper!!.userModule.session!!
                                host.note!!.media.clear()
                                host.note!!.media.addAll(attachments)

                                val noteDTO = DiaryNoteMapper.toDTO(host.note!!,
                                    userInfo.userId,
                                    userInfo.abbrev)

                                Logger2.info(host.logTag, "confirmButtonImage::noteDTO=%s".format(noteDTO.toString()))
                                if (host.isSaving)
                                {
                                    Logger2.info(host.logTag, "confirmButtonImage::onClick: saving request already sent")
                                    return

                                }

                                // Add note to WS:
                                host.isSaving = true
                                // Sends the new note for the current patient's id; patient is
                                // forced non-null.
                                host.diaryActivity?.addPatientNote(host.patient!!.patientId, noteDTO)
                            }

                        }
                        else
                        {
                            // Handles an invalid note the same way as the edit case, differing
                            // only in the log text.
                            Logger2.warn(host.logTag, "confirmButtonImage: WARN! Add: Invalid note=%s".format(host.note))

                            val activity: BaseActivity? = host.diaryActivity
                            if(activity != null){
                                val message = host.context?.getString(R.string.validation_mandatory_field)
                                ToastUtils.showMessage(activity, message)
                            }

                        }
                    }
                }
            }
            // Cancel goes through the activity's back dispatcher, so any registered back callbacks
            // run before default back handling; this branch saves nothing.
            10 -> {
                // Cancel record button
                Logger2.verbose(host.logTag, "cancelButtonImage::onClick: ")
                val context: ComponentActivity? = host.diaryActivity
                if(context != null) {
                    context.onBackPressedDispatcher.onBackPressed()
                }
            }
            // Validation only acts in mode 1. It marks the note VALIDATED and then clicks the
            // confirm button programmatically, so whatever listener is attached to that button
            // runs with the new status.
            0 -> {
                // Validate note
                val message = "validateButtonImage::onClick: %s".format(host.note)
                Logger2.verbose(host.logTag, message)
                val _mode: Int = host.mode
                when (_mode) {
                    1 -> {
                        // The status is changed on the note object in place, before any of the
                        // save checks run.
                        host.note?.status = NoteStatus.VALIDATED
                        host.confirmButtonImage.performClick()
                    }
                    else -> {
                        // In any other mode the note is left untouched and only a warning is
                        // logged.
                        Logger2.warn(host.logTag, "validateButtonImage::onClick: WARN: invalid mode! %d".format(_mode))
                    }
                }
            }
            // This code only logs a permission warning and takes no action.
            1 -> {
                Logger2.info(host.logTag, "WARN: missing hasPermission_DocEdit")
            }
            // Choosing a subject needs an enabled view and a note whose owner is non-null and
            // passes isValid. That owner becomes the dialog's filter.
            6 -> {
                // Choose note subject
                if (view!!.isEnabled)
                {
                    if (host.note?.owner != null && host.note?.owner?.isValid()== true)
                    {
                        val categorySubjectActivity: DRActivity? = host.diaryActivity
                        if (categorySubjectActivity != null)
                        {
                            val currentPatient = host.patient!!
                            val category = host.note?.owner!!
                            // The CallbackHandler, built from code 10 and the host, becomes the
                            // subject dialog's listener.
                            val callback = CallbackHandler(10, host)

                            val container: DRActivity = categorySubjectActivity
                            val message5 = "showChooseNoteSubjectDialog: category: %s".format(category)
                            Logger2.verbose(container.logTag, message5)

                            val subjectDialog = SubjectSelectionDialog(container)

                            subjectDialog.listener = callback
                            subjectDialog.patient = currentPatient
                            subjectDialog.filter = category

                            // Each dialog here gets a DismissClearer holding the activity and a
                            // code of its own (5 for subjects) and is stored as activeDialog after
                            // show().
                            subjectDialog.setOnDismissListener(
                                DismissClearer(
                                    container,
                                    5
                                )
                            )

                            subjectDialog.show()

                            // activeDialog keeps a reference to the dialog that is now open on the
                            // activity.
                            container.activeDialog = subjectDialog
                        }
                    }
                    else
                    {
                        Logger2.warn(host.logTag, "showChooseNoteSubjectDialog: WARN: invalid note category " + host.note?.owner)
                    }
                }
            }
            // The signature dialog only needs a non-null owner. Unlike the subject branch, it does
            // not call isValid.
            8 -> {
                // Note signature
                if (view!!.isEnabled)
                {
                    if (host.note?.owner == null)
                    {
                        Logger2.warn(host.logTag, "showNoteSignatureDialog: WARN: invalid note category")
                    }
                    else
                    {
                        // A note without a signature opens the dialog with an empty string.
                        val signature = host.note?.signature ?: ""
                        val signatureActivity: DRActivity? = host.diaryActivity
                        if (signatureActivity != null)
                        {
                            val currentPatient = host.patient!!
                            // SignatureCallback, built from code 11 and the host, is the dialog's
                            // listener, and the dismiss handler below also uses 11.
                            val callback = SignatureCallback(11, host)
                            val message6 = "showNoteSignatureDialog: patient: %s".format(currentPatient)
                            Logger2.verbose(signatureActivity.logTag, message6)

                            val signatureDialog = PatientSignatureDialog(signatureActivity)

                            signatureDialog.listener = callback
                            signatureDialog.signature = signature

                            signatureDialog.setOnDismissListener(
                                DismissClearer(
                                    signatureActivity,
                                    11
                                )
                            )

                            signatureDialog.show()

                            signatureActivity.activeDialog = signatureDialog
                        }
                    }
                }
            }
            // Reads the note's creationTime in milliseconds and looks up the patient's diary
            // config for a lower bound. It then opens a DatePickerDialog capped at the current
            // time.
            3 -> {
                // Edit Record Creation date and time
                val message1 = "showDatePicker: note date: ts=%d, %s".format(
                    host.note?.creationTime,
                    DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", host.note?.creationTime!! / 1000)

                )
                // creationTime is in milliseconds and formatEpoch takes seconds, hence the
                // division: 1700000000123 ms logs as epoch second 1700000000. The !! throws if the
                // note or its time is null.
                Logger2.verbose(host.logTag, message1)

                val tag = host.logTag


                // drModule is forced non-null, so without an activity or module this branch throws
                // instead of skipping.
                val module: DRModule = host.diaryActivity?.drModule!!
                val currentPatient = host.patient!!
                val diaryConfigDTO: DiaryConfigDTO? = module.getPatientConfig(currentPatient.patientId)
                // Without a patient config no picker is shown, and the user only sees a
                // missing-configuration toast.
                if (diaryConfigDTO == null)
                {
                    Logger2.warn(tag, "showDatePicker: WARN: missing diaryConfigDTO!")
                    val activity: DRActivity? = host.diaryActivity
                    if(activity != null) {
                        ToastUtils.showMessage(
                            activity,
                            host.context?.getString(R.string.modules_diary_missing_configuration)
                        )
                    }
                }
                else
                {
                    val datePicker = NoteDatePicker()
                    // EntryClinicalTimeLimit is optional. When it is null, zero or negative,
                    // minDate is not set here and keeps whatever value NoteDatePicker starts with.
                    val timeLimit: Number? = diaryConfigDTO.EntryClinicalTimeLimit
                    val pickerTag = datePicker.logTag
                    if (timeLimit != null)
                    {
                        val limit = timeLimit.toLong()
                        if (limit > 0L)
                        {
                            // rawOffset is the zone's standard offset in ms, excluding daylight
                            // saving. For example, an offset of 3600000 (UTC+1) and a limit of
                            // 86400000 give a minDate of 90000000.
                            val offset = TimeZone.getDefault().rawOffset
                            // Minimum date: configured time limit plus the device time-zone offset
                            datePicker.minDate = offset + limit
                        }
                        else
                        {
                            Logger2.warn(pickerTag, "setMinDate: WARN: invalid timestamp: %d".format(limit))
                        }
                    }

                    // The LongRef goes to the TaskDispatcher together with the host and code 14,
                    // and this method never writes to it.
                    val ref = Ref.LongRef()
                    val pickerActivity: DRActivity? = host.diaryActivity
                    val initialValue: Long = host.note?.creationTime!!

                    val callback = TaskDispatcher(host, ref, 14, false)

                    // With no activity the picker is only logged and never shown.
                    if (pickerActivity == null)
                    {
                        Logger2.warn(pickerTag, "show: WARN: activity is null!")
                    }
                    else
                    {
                        // openDate is the note time with seconds zeroed while milliseconds are
                        // kept, so 10:15:42.500 becomes 10:15:00.500.
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = initialValue
                        calendar.set(Calendar.SECOND, 0)
                        datePicker.openDate = calendar.timeInMillis
                        val seconds = initialValue / 1000
                        Logger2.verbose(pickerTag, "init: time=%d - %s".format(
                            seconds,
                            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", seconds)))

                        // The picker fields take calendar parts in the device's default zone.
                        // MONTH is zero-based, hence the +1 in the log; March is stored as 2.
                        val initCalendar = Calendar.getInstance()
                        initCalendar.timeInMillis = initialValue
                        datePicker.year = initCalendar.get(Calendar.YEAR)
                        datePicker.month = initCalendar.get(Calendar.MONTH)
                        datePicker.day = initCalendar.get(Calendar.DAY_OF_MONTH)
                        datePicker.hour = initCalendar.get(Calendar.HOUR_OF_DAY)
                        datePicker.minute = initCalendar.get(Calendar.MINUTE)
                        Logger2.verbose(pickerTag, "init: {%s}".format(
                            "%d-%d-%d %d:%d:00".format(
                                datePicker.year,
                                datePicker.month + 1,
                                datePicker.day,
                                datePicker.hour,
                                datePicker.minute)))

                        // openCalendar repeats the same seconds truncation and goes to
                        // DateSetListener along with the picker model, the activity and the
                        // dispatcher.
                        val openCalendar = Calendar.getInstance()
                        openCalendar.timeInMillis = initialValue
                        openCalendar.set(Calendar.SECOND, 0)
                        Logger2.debug(pickerTag, "show: openDate: %s".format(
                            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", datePicker.openDate / 1000)))

                        val dateSetListener = DateSetListener(openCalendar, datePicker, pickerActivity, callback, 1)
                        // The zero-based month is passed straight through, as DatePickerDialog
                        // expects.
                        val dialog = DatePickerDialog(
                            pickerActivity,
                            dateSetListener,
                            datePicker.year,
                            datePicker.month,
                            datePicker.day
                        )
                        Logger2.verbose(pickerTag, "show: minDate=%s".format(
                            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", datePicker.minDate / 1000)))
                        // The platform picker is limited to dates from minDate up to now, so
                        // future dates cannot be picked.
                        dialog.datePicker.minDate = datePicker.minDate
                        dialog.datePicker.maxDate = System.currentTimeMillis()
                        dialog.show()
                    }

                }
            }
            // Builds the tags configured for the patient, sorts them and opens the selection
            // dialog along with the note's current tags.
            7 -> {
                // Edit note tags
                val container: DRActivity? = host.diaryActivity
                if(container != null)
                {
                    val tagList: ArrayList<DiaryTag> = ArrayList<DiaryTag>()
                    val currentPatient = host.patient!!
                    val availableNoteTags: ArrayList<DiaryTag> = ArrayList<DiaryTag>()
                    var diaryConfigDTO: DiaryConfigDTO? = null
                    val module: DRModule? = container.drModule
                    if (module != null)
                    {
                        diaryConfigDTO = module.getPatientConfig(currentPatient.patientId)
                    }
                    val tag = container.logTag
                    // A missing module or config leaves the list empty, but the dialog is still
                    // shown.
                    if (diaryConfigDTO == null)
                    {
                        Logger2.warn(tag, "getTagsFromConfig: WARN! missing configuration")
                    }
                    else
                    {
                        // Tags, ID, Tag and Color are forced non-null, so any config entry lacking
                        // one of them throws; only Index falls back to 0.
                        val tags = diaryConfigDTO.Tags!!
                        Logger2.verbose(tag, "getTagsFromConfig: found %d items".format(tags.size))
                        for (tagDTO in diaryConfigDTO.Tags!!)
                        {
                            val id: Int = tagDTO.ID!!
                            val tagName: String = tagDTO.Tag!!
                            val color: String = tagDTO.Color!!
                            val index: Int = tagDTO.Index ?: 0
                            availableNoteTags.add(DiaryTag(id, index, tagName, color))
                        }
                    }
                    // sortedWith returns a new list, so tagList gets the sorted order while
                    // availableNoteTags keeps the config order.
                    tagList.addAll(availableNoteTags.sortedWith(KindComparator(23)))
                    // The cast throws ClassCastException if the note's tags are not an ArrayList,
                    // and the dialog receives the note's own list rather than a copy.
                    val noteTags = host.note!!.tags as ArrayList<DiaryTag>
                    container.showSelectTagsDialog(
                        currentPatient, tagList, noteTags,
                        UiCallback(11, host)
                    )

                }
            }
            // Photo capture needs the activity and the host's pictureListener. The helper's name,
            // file name and path fields are filled before the camera is launched.
            11 -> {
                // Add Note image
                Logger2.verbose(host.logTag, "addPhotoButton::onClick: ")
                if (host.diaryActivity != null)
                {
                    val pictureHelper = host.pictureListener
                    if (pictureHelper != null)
                    {
                        val listener = pictureHelper.listener
                        val tag = pictureHelper.logTag
                        val attachmentActivity = pictureHelper.activity
                        try
                        {
                            Logger2.verbose(tag, "takePicture")
                            // A random UUID names each photo, so repeated captures do not collide.
                            val photoName = UUID.randomUUID().toString()
                            pictureHelper.photoName = photoName
                            pictureHelper.photoFileName = photoName + ".jpg"
                            val intent = Intent("android.media.action.IMAGE_CAPTURE")
                            // When no app handles the capture intent, nothing is launched and no
                            // error is reported.
                            if (intent.resolveActivity(attachmentActivity.packageManager) != null)
                            {
                                val file: File
                                try
                                {
                                    // createTempFile puts its own random characters between prefix
                                    // and suffix, so the real name differs from photoFileName.
                                    // photoPath records where the file actually is.
                                    file = File.createTempFile(
                                        pictureHelper.photoName,
                                        ".jpg",
                                        attachmentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    )
                                    pictureHelper.photoPath = file.absolutePath
                                }
                                catch (ex: Exception)
                                {
                                    Logger2.error(tag, "takePicture::createImageFile:ERROR! message: " + ex.message)
                                    listener.onPictureError(AttachmentError.CAN_NOT_TAKE_PIC)
                                    // Returning here means the camera is never launched without a
                                    // target file.
                                    return
                                }
                                // Without camera permission the listener gets
                                // MISSING_CAMERA_PERMISSION and nothing is launched.
                                if (PermissionUtils.hasPermission(attachmentActivity, "android.permission.CAMERA"))
                                {
                                    Logger2.verbose(tag, "takePicture: photoFile=%s".format(file))
                                    // The file is exposed through the app's FileProvider
                                    // authority, and the camera app resolved for the intent is
                                    // granted access to that URI before launch. The result comes
                                    // back under request code 10011.
                                    val uriForFile: Uri = FileProvider.getUriForFile(
                                        attachmentActivity,
                                        "com.dorsaza.app.digistatmobile.provider.DGMFileProvider",
                                        file
                                    )
                                    intent.putExtra("output", uriForFile)
                                    attachmentActivity.grantUriPermission(
                                        intent.resolveActivity(attachmentActivity.packageManager)!!.packageName,
                                        uriForFile,
                                        2
                                    )
                                    attachmentActivity.startActivityForResult(intent, 10011)
                                }
                                else
                                {
                                    listener.onPictureError(AttachmentError.MISSING_CAMERA_PERMISSION)
                                }
                            }
                        }
                        catch (ex: Exception)
                        {
                            // Any other failure, for example FileProvider rejecting a path it does
                            // not cover, is reported as PICTURE_ERROR.
                            Logger2.error(tag, "takePicture:ERROR! message: " + ex.message)
                            listener.onPictureError(AttachmentError.PICTURE_ERROR)
                        }
                    }
                }
            }
            // Opens a RecordDialog for the patient with a RecordAudioCallback around the host. It
            // is dismissed through DismissClearer code 8 and kept as activeDialog.
            12 -> {
                // add record audio
                Logger2.verbose(host.logTag, "addAudioButton::onClick: ")
                val container: DRActivity? = host.diaryActivity
                if (container != null)
                {
                    val currentPatient = host.patient!!
                    val callback = RecordAudioCallback(host, 0)
                    Logger2.verbose(container.logTag, "showRecordAudioNoteDialog: WARN: Main fragment my patients: state loss!")
                    val recordDialog = RecordDialog(container, currentPatient)
                    recordDialog.listener = callback
                    recordDialog.setOnDismissListener(
                        DismissClearer(container, 8)
                    )
                    recordDialog.show()

                    container.activeDialog = recordDialog

                }
            }
            // Tries a document-tree picker first and falls back to a single-document picker only
            // when no app resolves the first intent. Both use the same MIME list and request code
            // 10110, so the result handler sees one code either way.
            13 -> {
                // add record file
                Logger2.verbose(host.logTag, "addFileButton::onClick: ")
                if (host.diaryActivity != null)
                {
                    val fileHelper = host.fileListener
                    if (fileHelper != null)
                    {
                        val attachmentActivity = fileHelper.activity
                        try
                        {
                            val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                            intent.addCategory("android.intent.category.OPENABLE")
                            intent.flags = 65
                            intent.type = "application/*"
                            val mimeTypes = arrayOf("application/pdf", "image/png", "image/jpg", "image/jpeg")
                            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes)
                            if (intent.resolveActivity(attachmentActivity.packageManager) != null)
                            {
                                attachmentActivity.startActivityForResult(intent, 10110)
                            }
                            else
                            {
                                val documentIntent = Intent("android.intent.action.OPEN_DOCUMENT")
                                documentIntent.addCategory("android.intent.category.OPENABLE")
                                documentIntent.flags = 65
                                documentIntent.type = "application/*"
                                documentIntent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes)
                                attachmentActivity.startActivityForResult(documentIntent, 10110)
                            }
                        }
                        catch (ex: Exception)
                        {
                            // Failures are logged under the helper's tag and reported through
                            // fileHelper.item.onFileError().
                            val message = "openFileExplorer:ERROR! message: " + ex.message
                            Logger2.error(fileHelper.tag, message)
                            fileHelper.item.onFileError()
                        }
                    }
                }
            }
            // Opens DiaryCategoryDialog with the patient and a callback built from code 11 and the
            // host. It is dismissed through DismissClearer code 9 and stored as activeDialog.
            5 -> {
                // Edit note type
                Logger2.verbose(host.logTag,"editTypeMainContainer::onClick")
                val container: DRActivity? = host.diaryActivity
                if(container != null) {
                    val patient = host.patient!!

                    val callback = CategoryCallback(11, host)

                    Logger2.verbose(container.logTag,"showSelectCategoriesDialog")
                    val categoryDialog = DiaryCategoryDialog(container)

                    categoryDialog.categoryCallback = callback
                    categoryDialog.patientInfo = patient

                    categoryDialog.setOnDismissListener(
                        DismissClearer(
                            container,
                            9
                        )
                    )

                    categoryDialog.show()

                    container.activeDialog = categoryDialog
                }
            }
            // Codes 2 and 4 both forward to editNoteBodyMainContainer.performClick(), so the
            // details row and the rendered body open the same editor.
            2 -> {
                // Note details
                Logger2.verbose(host.logTag,"editNoteBody")
                host.editNoteBodyMainContainer.performClick()
            }
            4 -> {
                Logger2.verbose(host.logTag,"noteBodyHtmlView::onClick")
                host.editNoteBodyMainContainer.performClick()
            }
            // Codes 14 and 15 only log missing-permission warnings, and any code not listed only
            // logs that audio recording is not supported.
            14 -> {
                Logger2.info(host.logTag, "WARN: missing Permission_ImageEdit")
            }
            15 -> {
                Logger2.info(host.logTag, "WARN: missing hasPermission_AudioEdit")
            }
            else -> {
                // audio add audio
                Logger2.info(host.logTag, "WARN: audio recording not supported")
            }
        }
    }
}
