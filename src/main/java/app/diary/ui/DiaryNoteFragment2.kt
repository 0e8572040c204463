/*
 * Creates or edits one diary note for the current patient, and reacts to service and web-API
 * callbacks that arrive after the form is built. onCreateView binds the views and sets up the
 * picture and file pickers. It then reads the patient's diary configuration from the module and
 * either fills in the existing note (mode 1) or creates a new one, and enables each control
 * according to the user's permissions. Picked pictures and files are shown and uploaded at once,
 * but an item joins noteAttachments only when the upload callback brings back the server media. A
 * file picked before the service is bound waits in pendingFileResult until onServiceBound has the
 * configuration.
 */
package app.diary.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import app.adapter.TaggedClickListener
import app.archive.Logger2
import app.attachment.AttachmentFile
import app.attachment.AttachmentType
import app.attachment.FileError
import app.collections.ViewUtils
import app.attachment.FileDto
import app.diary.NoteRequestCallback
import app.diary.events.NoteEvent
import app.diary.model2.DiaryTag
import app.diary.model2.AudioItem
import app.diary.model2.ColorTag
import app.diary.model2.DiaryMedia
import app.diary.model2.DiaryNote
import app.diary.model2.FileItem
import app.diary.model2.ImageQuality
import app.diary.model2.MediaType
import app.diary.model2.PictureItem
import state.MediaTypeResolver
import app.diary2.DiaryConfigCallback
import app.callbacks.ObjectCallback
import app.listeners.CheckedChangeListener
import app.error.ServerError
import app.zentalin.ui.DatePickerViewHolder
import app.style.BitmapCallback
import app.style.ImageError
import app.style.SizeLevel
import app.style.Style
import app.cdss.DispatchTask
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRModule
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.commonlib.exception.CodedError
import app.dialog.ConfirmCallback
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.html.HtmlView
import com.dorsaza.commonlib.network.http.HttpClient
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Registers itself as the attachments view's host through attachmentContainer.setListener(this) in
 * onCreateView.
 */
class DiaryNoteFragment2 : DiaryNoteFragment(), NoteAttachmentsHost {

  /**
   * The container views are the ones whose visibility is switched, while the click listeners are
   * set on the image children (validateButtonImage, confirmButtonImage).
   */
  lateinit var validateButton : View
  lateinit var validateButtonImage : View

  lateinit var confirmButton : View
  lateinit var confirmButtonImage : View

  /**
   * Taken from the runtime class, so a subclass logs under its own simple name.
   */
  private val tag = javaClass.simpleName

  /**
   * noteAttachments is what initAttachmentsView draws. It grows from the module's noteAttachments
   * in onServiceBound (matched by uuid) and from each upload callback that returns server media.
   * moduleAttachments is refilled from the module's pendingRequests on every bind.
   */
  val noteAttachments = ArrayList<DiaryMedia>()
  val moduleAttachments = ArrayList<DiaryMedia>()

  lateinit var cancelButtonImage : View

  lateinit var draftSwitch : SwitchCompat

  // Abbreviation of the logged in user
  lateinit var textAuthor: TextView

  lateinit var timeMainContainer: View
  lateinit var timeTextView: TextView

  lateinit var editTypeMainContainer: View
  lateinit var typeTextViewContainer: ViewGroup

  lateinit var editSubjectMainContainer: View
  lateinit var subjectTextView: TextView

  lateinit var editTagsMainContainer: View
  lateinit var editTagsContainer: View
  lateinit var tagsTextView: TextView

  lateinit var editSignatureMainContainer: View
  lateinit var signatureTextView: TextView

  lateinit var editNoteBodyMainContainer: View
  lateinit var editNoteBody: View
  lateinit var noteBodyHtmlView : HtmlView

  lateinit var attachmentContainer : DRNoteAttachmentsUI

  /**
   * Captured when the fragment object is constructed, so a new note's creationTime is that moment,
   * not the moment its view is built.
   */
  val calendar: Calendar = Calendar.getInstance()

  lateinit var addPhotoButton : View
  lateinit var addPhotoImageView : ImageView

  lateinit var addAudioButton : View
  lateinit var addAudioImageView : ImageView

  lateinit var addFileButton : View
  lateinit var addFileImageView : ImageView

  var diaryConfig : DiaryConfigDTO? = null // پیکربندی دیاری

  // File picked while the service was not bound; attached once it is
  var pendingFileResult: FileDto? = null

  /**
   * Cleared in both the add and the edit callback, whatever the result.
   */
  var isSaving : Boolean = false

  /**
   * note stays null until onCreateView creates one in add mode. mode 1 means edit and needs a
   * non-null note; any other value takes the add path. isNoteEdited is set by attachment and
   * template changes and cleared only after a successful add or edit.
   */
  var note: DiaryNote? = null
  var mode: Int = 0
  var isNoteEdited: Boolean = false

  companion object {
    @JvmStatic
    fun setViewEnabledState(rootView: View, viewId: Int, enabled: Boolean) {
      val view = rootView.findViewById<View>(viewId)
      view.isEnabled = enabled
      view.isClickable = enabled
    }
  }

  /**
   * onDataRefresh runs before the activity check, so it happens even when drActivity is already
   * gone.
   */
  override fun onServiceBound() {
    super.onServiceBound()
    onDataRefresh()

    val activity = drActivity ?: return

    // Cleared first so that repeated binds replace the list instead of appending to it.
    moduleAttachments.clear()
    moduleAttachments.addAll(activity.drModule?.pendingRequests ?: ArrayList())

    // Add the module's attachments that the note does not show yet
    for (requestedAttachment in activity.drModule?.noteAttachments ?: ArrayList<DiaryMedia>()) {

      var syncronized = false

      // Linear match by uuid. If the module holds uuids a and b and the note already has a, only b
      // is added to the list and given a view.
      for (noteAttachment in noteAttachments) {
        if (noteAttachment.uuid == requestedAttachment.uuid) {
          syncronized = true
          break
        }
      }

      if (!syncronized) {
        noteAttachments.add(requestedAttachment)
        attachmentContainer.addAttachmentView(requestedAttachment)
      }
    }

    // Needs drModule and patient to be non-null. Without a stored config the fetch is started and
    // any pending file keeps waiting; otherwise diaryConfig is taken from the module.
    if (activity.drModule!!.getPatientConfig(patient!!.patientId) == null) {
      Logger2.debug(tag, "onServiceBound:: missing patient config: fetchDiaryConfiguration")
      fetchDiaryConfiguration(patient!!.patientId, DiaryConfigCallback(this, activity, 1))

    } else {
      Logger2.verbose(tag, "onServiceBound: configuration found")
      diaryConfig = activity.drModule!!.getPatientConfig(patient!!.patientId)

      // diaryConfig is assigned first because onFileSuccess reads diaryConfig!! to check the size
      // limit of a FILE attachment.
      if (pendingFileResult != null) {
        Logger2.verbose(tag, "onServiceBound: file attach found")
        onFileSuccess(pendingFileResult)
        pendingFileResult = null
        isNoteEdited = true
      }
    }
  }

  /**
   * Runs the given block when the user confirms, and ignores the error path.
   */
  private fun onOk(action: () -> Unit): ConfirmCallback = object : ConfirmCallback {
    override fun onConfirm() = action()
    override fun onError(error: UMSError?) {}
  }

  /**
   * The screen is left only after the user presses OK, which sends a back press to the hosting
   * activity.
   */
  fun closeFragment() {

    Logger2.verbose(tag, "closeFragment")

    drActivity?.connectionHelper?.showOkDialog(
      getString(R.string.window_has_been_closed), onOk {
      if (activity?.onBackPressedDispatcher != null) {
        activity?.onBackPressedDispatcher?.onBackPressed()
      }
    })
  }

  /**
   * Always logs the FILE_ERROR constant, whatever the cause, and shows a dialog with no callback.
   */
  fun onFileError() {
    Logger2.warn(tag, String.format("onFileError: error=%s", FileError.FILE_ERROR))
    drActivity?.connectionHelper?.showOkDialog(getString(R.string.can_not_add_file), null)
  }

  /**
   * Invoked after the patient diary snapshot has been created.
   */
  override fun onMetadataSaved(patientID: String, metadata: DiaryMetadataDTO?, error: CodedError?) {
    // drActivity?.drModule!! throws if the activity or its module is missing. When the snapshot
    // arrives but the config is still absent, the config is fetched with no callback object.
    super.onMetadataSaved(patientID, metadata, error)

    Logger2.debug(tag, String.format("onCreatePatientDiarySnapshot: Snapshot=%s", metadata?.snapshot))
    if (drActivity?.drModule!!.getPatientConfig(patient!!.patientId) == null) {

      Logger2.warn(tag, "onCreatePatientDiarySnapshot: WARN: missing patient configuration!")

      fetchDiaryConfiguration(patient!!.patientId, null)
    }
  }

  override fun onConfigLoaded(patientID: String?, config: DiaryConfigDTO?, error: CodedError?
  ) {
    // Only the success path does anything beyond the superclass call.
    super.onConfigLoaded(patientID, config, error)

    // The module's stored config is logged here and, when present, assigned to diaryConfig.
    if (error == null) {
      Logger2.warn(tag, "onGetPatientCategoriesAndTags: module=" + drActivity?.drModule)

      val snapshot: DiaryMetadataDTO? = drActivity?.drModule?.getPatientMetadata(patient!!.patientId)
      Logger2.warn(tag, "onGetPatientCategoriesAndTags: snapshot=$snapshot")

      val config: DiaryConfigDTO? = drActivity?.drModule?.getPatientConfig(patient!!.patientId)
      Logger2.warn(tag, "onGetPatientCategoriesAndTags: snapshot config=$config")

      val diaryConfigDTO = drActivity?.drModule?.getPatientConfig(patient!!.patientId)
      // Keeps the earlier diaryConfig when the module has none. An empty config is still assigned
      // and is only logged as a warning.
      diaryConfig = diaryConfigDTO ?: diaryConfig

      if (diaryConfigDTO == null || diaryConfigDTO.isEmpty()) {
        Logger2.warn(tag, "onGetPatientCategoriesAndTags: WARN: missing snapshot configuration")
      }
    }
  }

  /**
   * Invoked after the create note request has completed.
   */
  override fun onNoteAdded(patientID: String?, noteDTO: DiaryNoteDTO?, error: CodedError?) {
    super.onNoteAdded(patientID, noteDTO, error)

    // Reset before checking the result, so a failed create also ends the saving state.
    isSaving = false

    if (error == null) {
      // Cleared before going back, so the note no longer counts as changed.
      isNoteEdited = false

      val onBackPressedDispatcher = drActivity?.onBackPressedDispatcher
      onBackPressedDispatcher?.onBackPressed()

    } else {
      drActivity?.let {
        ToastUtils.showToast(it, this@DiaryNoteFragment2.context?.getString(R.string.patient_diary_note_s_create_failure_try_again))
      }
    }
  }

  /**
   * Invoked after a template has been created for the note subject.
   */
  override fun onTemplateLoaded(patientID: String?, template: DiaryTemplateDTO?, error: CodedError?
  ) {
    // On success the current note is marked locked2 and a success toast is shown. On error, the
    // server message is shown as a toast.
    super.onTemplateLoaded(patientID, template, error)

    if (error != null) {
      Logger2.verbose(tag, String.format("onCreateTemplateForSubject: ERR: can not create template: %s, patientID: %s", template, patientID))

      drActivity?.let {
        ToastUtils.showToast(it, error.message)
      }

    } else {

      note?.locked2 = true

      drActivity?.let {
        ToastUtils.showToast(it, getString(R.string.update_patient_diary_note_s_success))
      }
    }
  }

  /**
   * Signature field has been turned on or off.
   */
  override fun onSignatureFieldVisibilityChanged(isVisible: Boolean) {
    // Looks the container up again on each call. When the fragment has no view, the call does
    // nothing.
    val editSignatureContainer = view?.findViewById<View>(R.id.fabEditSignature)
    editSignatureContainer?.visibility = if (isVisible) View.VISIBLE else View.GONE
  }

  /**
   * Patient note has been deleted. Callback invoked after a delete note event has been processed
   *
   * @param event Event data
   * @param error Callback error data. When null, no error occurred.
   */
  override fun onNoteDeleted(event: NoteEvent?, error: ServerError?) {
    // Needs patient to be non-null. The screen closes only for a successful delete event whose
    // patient and note id both match the note shown.
    super.onNoteDeleted(event, error)
    if (error != null) {
      Logger2.error(tag, String.format("onNotifyNoteDeleted: ERR: %s", error.formatMessage()))
    } else if ((note != null)
      && (event != null) && event.patientId == patient!!.patientId && event.id == note!!.id) {

      closeFragment()
    }
  }

  fun onPictureError(error: ImageError) {
    Logger2.warn(tag, String.format("onPictureError: WARN: %s", error))

    // Several errors share a message: CAN_NOT_MAKE_THUMBNAIL and UNKNOWN both show
    // can_not_load_bitmap. Any value not listed is only logged.
    when (error) {
      ImageError.CAN_NOT_MAKE_THUMBNAIL -> {
        drActivity?.let {
          ToastUtils.showToast(it, getString(R.string.can_not_load_bitmap))
        }
      }

      ImageError.UNKNOWN -> {
        drActivity?.let {
          ToastUtils.showToast(it, getString(R.string.can_not_load_bitmap))
        }
      }

      ImageError.FILE_TOO_LARGE -> {
        drActivity?.let {
          ToastUtils.showToast(it, getString(R.string.can_not_load_bitmap_file_too_large_))
        }
      }

      ImageError.SIZE_TOO_LARGE -> {
        drActivity?.let {
          ToastUtils.showToast(it, getString(R.string.can_not_load_bitmap_file_too_large_))
        }
      }

      ImageError.STORAGE_CREATE_FILE_FAILURE -> {
        drActivity?.let {
          ToastUtils.showToast(it, getString(R.string.can_not_add_picture))
        }
      }

      else -> {}
    }
  }

  override fun onPatientNoteMediaUploaded(
    patientID: String?, mediaFile: File?, mediaInfo: DiaryMedia?, mediaDTO: DiaryMediaDTO?, error: CodedError?) {
    // This callback is not guaranteed to run on the main thread, so view work is posted with
    // runOnUiThread.
    super.onPatientNoteMediaUploaded(patientID, mediaFile, mediaInfo, mediaDTO, error)

    if (error != null) {
      // On failure, FabClickListener with code 1 and the failed media is posted to the UI thread.
      if (mediaInfo != null) {
        drActivity?.runOnUiThread(FabClickListener(1, this, mediaInfo))
      }

      androidx.savedstate.SavedStateHelpers.logWarn("onUploadPatientNoteMedia: error=%s", 1, tag, arrayOf<Any?>(error))
    } else {

      // An alias of noteAttachments, not a copy, so the count logged at the end includes the item
      // just added.
      val files = noteAttachments

      if (mediaInfo != null) {

        if (mediaDTO != null) {

          androidx.savedstate.SavedStateHelpers.logInfo("onUploadPatientNoteMedia: updating media attachment: %s", 1, tag, arrayOf<Any?>(mediaInfo.uuid))

          // The server data is merged into the local item before it is stored, so the list holds
          // the updated object. DispatchTask with code 13 then runs on the UI thread with both
          // objects.
          mediaInfo.assignMedia(mediaDTO)

          files.add(mediaInfo)

          drActivity?.runOnUiThread(DispatchTask(this, mediaInfo, 13, mediaDTO))
        } else {
          Logger2.warn(tag, "onUploadPatientNoteMedia: WARN! noteMedia is null")
        }
      }

      androidx.savedstate.SavedStateHelpers.logInfo("onUploadPatientNoteMedia: attachemnt(s): %d", 1, tag, arrayOf<Any?>(files.size))
    }
  }

  /**
   * Patient note media download callback has been executed.
   */
  override fun onPatientNoteMediaDownloaded(patientID: String?, mediaID: String?, error: UMSError?
  ) {
    // Only failures are handled here, with a toast of the error message.
    super.onPatientNoteMediaDownloaded(patientID, mediaID, error)
    if (error != null) {
      Logger2.verbose(tag, String.format("onDownloadPatientNoteMedia: ERR: can not download mediaID: %s, patientID: %s", mediaID, patientID))
      drActivity?.let {
        ToastUtils.showToast(it, error.message)
      }
    }
  }

  override fun onWebApiConfigured() {
    super.onWebApiConfigured()

    // module!! and patient!! throw if either is missing. When the module lacks a snapshot for the
    // patient, a new one is requested; onMetadataSaved then fetches the config if it is still
    // absent.
    val activity = drActivity
    val module: DRModule? = activity?.drModule

    // Without a snapshot for the patient a new one is requested
    if (!module!!.hasSnapshot(patient!!.patientId)) {
      Logger2.warn(tag, "onWebApiConfigurationCompleted: reloading snapshot..")
      activity!!.createPatientDiarySnapshot(patient!!.patientId)
    }
  }

  /**
   * Binds views, pickers and click handlers first. Everything after the data check needs the
   * patient, the activity, the module and a stored config; without them the bare view is returned.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    super.onCreateView(inflater, container, savedInstanceState)

    Logger2.verbose(tag, String.format("onCreateView: isNoteEdited=%s", isNoteEdited))

    val view = inflater.inflate(R.layout.diary_note, container, false)

    validateButton = view.findViewById<View>(R.id.btnDone)
    validateButtonImage = view.findViewById<View>(R.id.fabToolbarItemDone)
    confirmButton = view.findViewById<View>(R.id.fabSend)
    confirmButtonImage = view.findViewById<View>(R.id.fabToolbarItemSend)
    val cancelButton = view.findViewById<View>(R.id.fabCancel)
    cancelButtonImage = view.findViewById<View>(R.id.fabToolbarItemCancel)

    draftSwitch = view.findViewById<SwitchCompat>(R.id.switchDraftMode)

    textAuthor = view.findViewById(R.id.textAuthor)
    timeMainContainer = view.findViewById(R.id.fabEditTime)
    view.findViewById<View>(R.id.editTime)
    timeTextView = view.findViewById(R.id.editTimeContainer)

    editTypeMainContainer = view.findViewById(R.id.fabEditType)
    view.findViewById<View>(R.id.editType)
    typeTextViewContainer = view.findViewById(R.id.editTypeContainer)

    editSubjectMainContainer = view.findViewById<View>(R.id.fabEditSubject)
    view.findViewById<View>(R.id.editSubject)
    subjectTextView = view.findViewById<TextView>(R.id.editSubjectContainer)

    editTagsMainContainer = view.findViewById<View>(R.id.fabEditTags)
    editTagsContainer = view.findViewById<View>(R.id.editTags)
    tagsTextView = view.findViewById<TextView>(R.id.editTagsContainer)

    editSignatureMainContainer = view.findViewById<View>(R.id.fabEditSignature)
    view.findViewById<View>(R.id.editSignature)
    signatureTextView = view.findViewById<TextView>(R.id.editSignContainer)

    editNoteBodyMainContainer = view.findViewById<View>(R.id.fabEditNoteBody)
    editNoteBody = view.findViewById<View>(R.id.fabToolbarItemMic)
    noteBodyHtmlView = view.findViewById<HtmlView>(R.id.editNoteBody)

    view.findViewById<View>(R.id.editAttachments)
    attachmentContainer = view.findViewById<DRNoteAttachmentsUI>(R.id.attachmentContainer)

    addPhotoButton = view.findViewById<View>(R.id.btnAddPhoto)
    addPhotoImageView = view.findViewById<ImageView>(R.id.fabToolbarItemAddPhoto)

    addAudioButton = view.findViewById<View>(R.id.btnAddAudio)
    addAudioImageView = view.findViewById<ImageView>(R.id.fabToolbarItemAddAudio)

    addFileButton = view.findViewById<View>(R.id.btnAddFile)
    addFileImageView = view.findViewById<ImageView>(R.id.fabToolbarItemAddFile)

    // Needs the service helper and a logged-in session, because both are dereferenced with !!.
    val userModule: UserModule = drActivity?.serviceHelper!!.userModule
    textAuthor.text = userModule.session!!.abbrev

    val pickerActivity = drActivity
    if (pickerActivity != null) {
      // Created only once per fragment instance, so a recreated view reuses the same picker
      // objects; onDestroy removes them from the activity's lists.
      if (pictureListener == null) {
        pictureListener = BitmapCallback(this@DiaryNoteFragment2,
          pickerActivity, getString(R.string.select_picture_title))
      }

      if (fileListener == null) {
        fileListener = AttachmentFile(
          this@DiaryNoteFragment2, pickerActivity, getString(R.string.select_picture_title))
      }

      val thumbnailQuality = pickerActivity.drPreferences.pictureQuality

      val listener = pictureListener
      if (listener != null) {
        // Map the thumbnail quality preference to a picture size
        val quality = when (thumbnailQuality) {
          0 -> ImageQuality.DEFAULT
          1 -> ImageQuality.LOW
          2 -> ImageQuality.MEDIUM
          3 -> ImageQuality.HIGH
          else -> {
            androidx.savedstate.SavedStateHelpers.logWarnLocalized(arrayOf<Any?>(thumbnailQuality), 1, Locale.getDefault(),
              "fromInt: WARN: '%d' not recognized!", ImageQuality.TAG)
            ImageQuality.DEFAULT
          }
        }

        // DEFAULT clears size to null; each other quality sets the matching SizeLevel, so MEDIUM
        // becomes SizeLevel.MEDIUM.
        when (quality) {
          ImageQuality.LOW -> listener.size = SizeLevel.SMALL

          ImageQuality.MEDIUM -> listener.size = SizeLevel.MEDIUM

          ImageQuality.HIGH -> listener.size = SizeLevel.LARGE

          ImageQuality.DEFAULT  -> listener.size = null
        }
      }
    }

    // Each control gets its own DiaryNoteClickListener code. Some of these listeners are replaced
    // further down when a permission is missing.
    validateButtonImage.setOnClickListener(DiaryNoteClickListener(this, 0))
    confirmButtonImage.setOnClickListener(DiaryNoteClickListener(this, 9))
    cancelButtonImage.setOnClickListener(DiaryNoteClickListener(this, 10))

    addPhotoButton.setOnClickListener(DiaryNoteClickListener(this, 11))
    addAudioButton.setOnClickListener(DiaryNoteClickListener(this, 12))
    addFileButton.setOnClickListener(DiaryNoteClickListener(this, 13))

    dateView = DatePickerViewHolder(view)

    val serviceActivity = drActivity
    if (serviceActivity != null && serviceActivity.drModule != null) {
      // Refreshes now only if the service is already bound; otherwise onServiceBound does it
      // later.
      if (serviceActivity.serviceHelper!!.serviceBound) onDataRefresh()
    }

    attachmentContainer.setListener(this)

    Logger2.verbose(tag, "onCreateView: setting onNotifyLayoutComplete handle..")

    androidx.savedstate.SavedStateHelpers.logInfo("initNoteLayout: mode=%d, note=%s", 2, tag, arrayOf<Any?>(mode, note))

    val currentPatient = patient
    val activity = drActivity
    val module = activity?.drModule
    if (currentPatient == null || activity == null || module == null) {
      Logger2.warn(tag, "initNoteLayout: WARN: invalid data")
      return view
    }

    val diaryConfigDTO = module.getPatientConfig(currentPatient.patientId)
    diaryConfig = diaryConfigDTO

    androidx.savedstate.SavedStateHelpers.logInfo("initNoteLayout: diaryConfigDTO=%s", 1, tag, arrayOf<Any?>(diaryConfigDTO))

    if (diaryConfigDTO == null) {
      Logger2.warn(tag, "initNoteLayout: WARN: invalid diaryConfigDTO!")

      // The message depends on mode: update failure for mode 1, create failure otherwise.
      val statusBarMessage = context?.getString(if (mode == 1) R.string.patient_diary_note_s_update_failure_try_again else R.string.patient_diary_note_s_create_failure_try_again)

      drActivity?.connectionHelper?.showOkDialog(statusBarMessage, onOk {
        Logger2.debug(tag, "initNoteLayout: Active fragments=${parentFragmentManager.fragments}")

        parentFragmentManager.fragments.forEach {
          Logger2.debug(tag, "initNoteLayout: $it")
        }

        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry,
        // not just this screen.
        requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      })

      return view
    }

    if (mode == 1) {

      // Edit mode shows the validate button only for a NOT_VALIDATED note when the user has the
      // validate permission; in every other case it shows confirm.
      if (note!!.status == MediaTypeResolver.NOT_VALIDATED
        && drActivity?.permissionChecker?.validate == true
      ) {
        validateButton.visibility = View.VISIBLE
      } else {
        confirmButton.visibility = View.VISIBLE
      }

      // Only a note that is still a draft keeps the draft switch.
      if (!note!!.isDraft()) {
        draftSwitch.visibility = View.GONE
      }

      // When the view is rebuilt after changes, the buttons go straight to the edited state.
      if (isNoteEdited) {
        updateValidationButtons()
      }

    } else {

      // A new note is created only when none exists yet, so a rebuilt view keeps the note already
      // in progress. Its status follows isDraftByDefault, and it takes the session author and
      // locked2 = true.
      if (note == null) {
        note = DiaryNote().also {

          it.creationTime = calendar.timeInMillis

          it.status = if (diaryConfigDTO.isDraftByDefault()) {
            MediaTypeResolver.DRAFT
          } else {
            MediaTypeResolver.NOT_VALIDATED
          }

          it.authorAbbrev = drActivity?.serviceHelper!!.userModule.session!!.abbrev

          it.locked2 = true
        }
      }
      androidx.savedstate.SavedStateHelpers.logInfo("initNoteLayout::add mode: isDraftByDefault=%s", 1, tag, arrayOf<Any?>(diaryConfigDTO.isDraftByDefault()))
      confirmButton.visibility = View.VISIBLE
    }

    // The checked state is set before the listener is attached, so this initial value does not
    // fire a change callback.
    draftSwitch.isChecked = note!!.isDraft()
    draftSwitch.setOnCheckedChangeListener(CheckedChangeListener(2, this))
    updateTimeText()

    editNoteBody.setOnClickListener(DiaryNoteClickListener(this, 2))
    // This container gets a TaggedClickListener that carries the current config, unlike the other
    // edit areas.
    editNoteBodyMainContainer.setOnClickListener(TaggedClickListener(4, this, diaryConfigDTO))
    timeMainContainer.setOnClickListener(DiaryNoteClickListener(this, 3))
    noteBodyHtmlView.setOnClickListener(DiaryNoteClickListener(this, 4))

    Logger2.verbose(tag, "editTypeMainContainer: DEBUG: set listener")
    editTypeMainContainer.setOnClickListener(DiaryNoteClickListener(this, 5))
    editSubjectMainContainer.setOnClickListener(DiaryNoteClickListener(this, 6))
    editTagsMainContainer.setOnClickListener(DiaryNoteClickListener(this, 7))
    editSignatureMainContainer.setOnClickListener(DiaryNoteClickListener(this, 8))

    // Without a note type, subject, body and signature cannot be edited yet
    if (note?.owner == null) {
      setViewEnabledState(view, R.id.fabEditSubject, false)
      setViewEnabledState(view, R.id.fabEditNoteBody, false)
      setViewEnabledState(view, R.id.fabEditSignature, false)

      editNoteBody.isClickable = false

    } else {
      showNoteType(note!!.owner!!)
    }

    // Locale.ROOT keeps the upper-casing the same on every device locale.
    if (note?.patient != null && note?.patient!!.text.isNotEmpty()) {
      subjectTextView.text = note?.patient!!.text.uppercase(Locale.ROOT)
    }

    // tags must be non-null, and every element is cast to DiaryTag. Labels are joined with the
    // default ", ", so A and B become "A, B".
    if (note?.tags!!.isNotEmpty()) {
      tagsTextView.text = note?.tags!!.joinToString { (it as DiaryTag).label }
    }

    // An existing title wins. Otherwise the config Signature becomes the title, but only when mode
    // is exactly 0.
    if (note != null && note!!.title.isNotEmpty()) {
      signatureTextView.text = note?.title
    } else {

      if (diaryConfigDTO.Signature != null && diaryConfigDTO.Signature?.isNotEmpty() ==
        true && mode == 0) {
        note?.title = diaryConfigDTO.Signature ?: ""

        signatureTextView.text = note?.title
      }
    }

    editSignatureMainContainer.visibility = if (diaryConfigDTO.ShowSignatureField) View.VISIBLE else View.GONE

    // 0 is a fully transparent color, so the layout behind the note body shows through.
    noteBodyHtmlView.setBackgroundColor(0)

    if (note != null) {
      displayNoteBody()

      initAttachmentsView()
    }

    // Without imageEdit the photo button is disabled, picture delete buttons are hidden, and its
    // earlier listener is replaced with code 14. Inside this branch both isEnabled values are
    // false.
    if (drActivity?.permissionChecker?.imageEdit != true) {
      addPhotoButton.isEnabled = drActivity?.permissionChecker?.imageEdit == true
      addPhotoImageView.isEnabled = drActivity?.permissionChecker?.imageEdit == true
      attachmentContainer.hideDeleteButtons(MediaType.PICTURE)
      addPhotoButton.setOnClickListener(DiaryNoteClickListener(this, 14))
    }

    // With audioEdit granted, the audio button is disabled only below Android Q and gets code 16.
    // Without the permission, audio deletes are hidden and code 15 is used.
    if (drActivity?.permissionChecker?.audioEdit == true) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        addAudioButton.isEnabled = false
        addAudioImageView.isEnabled = false
        addAudioButton.setOnClickListener(DiaryNoteClickListener(this, 16))
      }
    } else {
      addAudioButton.isEnabled = drActivity?.permissionChecker?.audioEdit == true
      addAudioImageView.isEnabled = drActivity?.permissionChecker?.audioEdit == true
      attachmentContainer.hideDeleteButtons(MediaType.AUDIO)
      addAudioButton.setOnClickListener(DiaryNoteClickListener(this, 15))
    }

    // Same pattern for documents: without docEdit, file deletes are hidden and the button gets
    // code 1.
    if (drActivity?.permissionChecker?.docEdit != true) {
      addFileButton.isEnabled = drActivity?.permissionChecker?.docEdit == true
      addFileImageView.isEnabled = drActivity?.permissionChecker?.docEdit == true
      attachmentContainer.hideDeleteButtons(MediaType.FILE)
      addFileButton.setOnClickListener(DiaryNoteClickListener(this, 1))
    }

    // tagEdit and tagView are checked independently, so a user who can view but not edit sees the
    // tags area disabled.
    if (drActivity?.permissionChecker?.tagEdit != true) {
      setViewEnabledState(view, R.id.fabEditTags, false)
      editTagsContainer.isClickable = false
    }

    if (drActivity?.permissionChecker?.tagView == true) {
      editTagsMainContainer.visibility = View.VISIBLE
    } else {
      editTagsMainContainer.visibility = View.GONE
    }

    return view
  }

  /**
   * Kept outside the view lifecycle so the same objects outlive view recreation until onDestroy.
   */
  var pictureListener: BitmapCallback? = null
  var fileListener: AttachmentFile? = null

  /**
   * Invoked when the fragment is destroyed.
   */
  override fun onDestroy() {
    super.onDestroy()
    // Removing this fragment's callbacks from the activity's lists stops them from holding the
    // fragment after it is destroyed. Both fields are then nulled.
    val picture = pictureListener
    if (picture != null) {
      val listeners = picture.activity.bitmapCallbacks
      if (listeners.contains(picture)) {
        listeners.remove(picture)
      }
    }
    pictureListener = null

    val file = fileListener
    if (file != null) {
      val listeners = file.activity.fileCallbacks
      if (listeners.contains(file)) {
        listeners.remove(file)
      }
    }
    fileListener = null
  }

  fun onPictureSuccess(bitmapInfo: Style) {
    Logger2.verbose(tag, String.format("onPictureSuccess: pictureInfo=%s", bitmapInfo))

    // The Style fields map as value to uuid, desc to fileName and color to filePath. The item
    // joins noteAttachments only when its upload succeeds.
    val picItem: DiaryMedia = PictureItem()
    picItem.uuid = bitmapInfo.value
    picItem.fileName = bitmapInfo.desc
    picItem.filePath = bitmapInfo.color

    // The picture's view is posted to the UI thread (FabClickListener code 0) before the upload
    // starts. patient must be non-null.
    drActivity?.runOnUiThread(FabClickListener(0, this@DiaryNoteFragment2, picItem))

    drActivity?.uploadPatientNoteMedia(patient!!.patientId, picItem)
    updateValidationButtons()
    isNoteEdited = true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    // Builds a template from the selected subject's id and the note text and posts it. Every
    // missing step (permission, activity, note, subject, module, service, client) ends with a log,
    // a toast or a dialog instead of a request.
    if (item.itemId == R.id.btn_helio) {

      if (drActivity?.permissionChecker?.templateEdit != true) {

        val message = getString(R.string.this_action_is_not_allowed)
        drActivity?.connectionHelper?.showOkDialog(message, null)
        return super.onOptionsItemSelected(item)
      }

      val template = DiaryTemplateDTO()
      val activity = drActivity

      if (activity != null) {

        val currentNote = note
        if (currentNote != null) {

          val subject = currentNote.patient
          if (subject != null) {

            template.SubjectID = subject.id
            template.Text = currentNote.text

            val patientID = patient!!.patientId

            val module = activity.drModule
            if (module != null) {
              val apiService = module.apiService
              if (apiService != null) {
                // With no API listener, nothing is sent. With no HTTP client, the listener gets a
                // CodedError with code 500.
                if (apiService.listener == null) {
                  Logger2.verbose(apiService.logTag, "createTemplateForSubject: IDRApiListener is null")
                } else {
                  val httpClient: HttpClient? = apiService.httpClient
                  if (httpClient != null) {
                    // patientID is inserted as-is, so p1 gives /api/diary/template?patientID=p1.
                    val url = String.format("/api/diary/template?patientID=%s", patientID)
                    androidx.savedstate.SavedStateHelpers.logInfo("createTemplateForSubject: requesting url %s", 1,
                      apiService.logTag, arrayOf<Any?>(url))
                    val headers = apiService.headers
                    val callback = NoteRequestCallback(apiService, patientID, template, 11)
                    val handler = ObjectCallback(DiaryTemplateDTO::class.java, 0)
                    handler.handler = callback
                    httpClient.postWithParamsCallback(url, template, headers, handler)
                  } else {
                    Logger2.verbose(apiService.logTag, "createTemplateForSubject: httpClient is null")
                    apiService.listener?.onCreateTemplateForSubject(patientID, null,
                      CodedError("Http not configured", 500, null))
                  }
                }
              } else {
                Logger2.warn(module.TAG, "createTemplateForSubject:: WARN: apiService is null")
              }
            } else {
              Logger2.warn(activity.logTag, "createTemplateForSubject::WARN module is null")
            }
          } else {
            Logger2.verbose(tag, "createTemplate: missing subject")
            ToastUtils.showToast(activity, getString(R.string.no_subject_selected))
          }

        } else {
          Logger2.verbose(tag, "createTemplate: note is null")
        }

      } else {
        Logger2.warn(tag, "createTemplate: WARN: activity is null!")
      }
    }

    // Returns the superclass result in every branch, including after sending the request.
    return super.onOptionsItemSelected(item)
  }

  fun onFileSuccess(element: FileDto?) {

    val activity = drActivity
    // When the service is not active, the element is kept in pendingFileResult and nothing is
    // shown. onServiceBound passes it back in later.
    if (activity != null && activity.isServiceActive()) {

      var item: DiaryMedia? = null

      if (element != null) {

        androidx.savedstate.SavedStateHelpers.logInfo(
          "onFileSuccess: filename=%s, fileSize=%s, filePath=%s, fileID=%s", 4, tag,
          arrayOf<Any?>(element.name, element.size, element.path, element.id)
        )

        // Only PICTURE and FILE produce an item; any other type adds nothing, yet still marks the
        // note edited.
        when (element.type) {
          AttachmentType.PICTURE -> {
            item = PictureItem()
            item.uuid = element.id
            item.fileName = element.name
            item.filePath = element.path
          }

          AttachmentType.FILE -> {
            androidx.savedstate.SavedStateHelpers.logInfo(
              "onFileSuccess: DEBUG: isServiceBound=%s, diaryConfigDTO=%s", 2, tag,
              arrayOf<Any?>(drActivity!!.isServiceActive(), diaryConfig)
            )

            // The size is treated as bytes and divided by 1,000,000 in Long arithmetic, which
            // truncates. With a 5 MB limit, 5,999,999 bytes counts as 5 and passes, while
            // 6,000,000 counts as 6 and is rejected. A limit of 0 or less allows any size.
            val uploadLimitMB2 = diaryConfig!!.getUploadLimitMBOrZero()

            val sizeMB = element.size!!.toLong() / (1000 * 1000) // Size in MB

            if (!(uploadLimitMB2 > 0 && sizeMB > uploadLimitMB2)) {
              item = FileItem()
              item.uuid = element.id
              item.fileName = element.name
              item.filePath = element.path

            } else {

              androidx.savedstate.SavedStateHelpers.logDebug("onFileSuccess: WARN: filename exceedes max allowed size (%dMB)", 1, tag, arrayOf<Any?>(uploadLimitMB2))
              val fileSizeExceedMessage: String = getString(R.string.error_uploading_data_message_exceed_max_allowed_size)
              val errorMessage: String = String.format(fileSizeExceedMessage, uploadLimitMB2)

              // The dialog shows the limit in MB, and its OK action does nothing.
              drActivity?.connectionHelper?.showOkDialog(errorMessage, onOk { })
            }
          }

          else -> {}
        }

        val attachment = item
        if (attachment != null) {
          // The item is shown at once; it joins noteAttachments only when the upload callback
          // returns server media.
          attachmentContainer.addAttachmentView(attachment)

          drActivity?.uploadPatientNoteMedia(patient!!.patientId, attachment)
        }

        // Runs for every non-null element, including a rejected oversized file.
        updateValidationButtons()
        isNoteEdited = true
      }
    } else {
      Logger2.debug(tag, "onFileSuccess: service not bound")
      pendingFileResult = element
    }
  }

  fun showNoteType(tag: ColorTag) {
    val inflater = LayoutInflater.from(context)

    // The row is inflated without attaching, and then all old children are removed, so the
    // container always holds exactly one legend row.
    val legendItemView = inflater.inflate(R.layout.legend_item_diary, typeTextViewContainer, false)

    val textView = legendItemView.findViewById<TextView>(R.id.legendItemText)
    val colorView = legendItemView.findViewById<ImageView>(R.id.legendItemColor)

    textView.text = tag.name

    // Color.parseColor throws IllegalArgumentException if tag.color is not a color string it
    // accepts, such as "#RRGGBB".
    colorView.background = ColorDrawable(Color.parseColor(tag.color))

    typeTextViewContainer.removeAllViews()
    typeTextViewContainer.addView(legendItemView)
  }

  /**
   * Fills the note body with the template of the selected subject.
   */
  fun loadTemplate() {

    Logger2.verbose(tag, "loadTemplate")

    // Without a note nothing changes, not even the body view.
    val currentNote = note ?: return

    val category = currentNote.owner
    val selectedSubject = currentNote.patient

    // The text becomes the template of the subject found under the matching category in the
    // module's stored config. In every other case it becomes an empty string.
    if (category != null && selectedSubject != null) {

      var subject: DiarySubjectDTO? = null

      val activity = drActivity
      if (activity != null) {

        val patientID = patient!!.patientId

        val catID = category.id
        Logger2.verbose(activity.logTag, String.format("getNoteSubjects: category: %s", catID))

        val module = activity.drModule
        if (module != null) {
          val patientConfigs = module.patientConfigs

          if (patientConfigs.containsKey(patientID)) {

            val diaryConfigDTO = patientConfigs[patientID]
            val categories = diaryConfigDTO?.Categories

            if (categories != null) {
              // first throws NoSuchElementException when no id matches; that is caught, so an
              // unknown category or subject id leaves the body empty.
              subject = try {
                categories
                  .first { it.ID == catID }
                  .Subjects
                  ?.first { it.ID == selectedSubject.id }
              } catch (e: Exception) {
                null
              }
            }
          }
        }
      }

      if (subject != null) {

        if (subject.Template != null && subject.Template!!.isNotEmpty()) {
          currentNote.text = subject.Template!!
        } else {
          currentNote.text = ""
        }

      } else {
        currentNote.text = ""
      }
    } else {
      currentNote.text = ""
    }

    val noteCategory = currentNote.owner
    // The subject, body and signature controls are enabled only for a valid category. view!!
    // requires the fragment to still have its view.
    if (noteCategory != null && noteCategory.isValid()) {
      setViewEnabledState(view!!, R.id.fabEditSubject, true)
      setViewEnabledState(view!!, R.id.fabEditNoteBody, true)
      setViewEnabledState(view!!, R.id.fabEditSignature, true)

      editNoteBody.isClickable = true

      updateValidationButtons()
      isNoteEdited = true
    }

    // Runs even when nothing above changed the text, so the body view always matches the note.
    displayNoteBody()
  }

  /**
   * Invoked after the edit note request has completed.
   */
  override fun onNoteEdited(s: String?, dto: DiaryNoteDTO?, e: CodedError?) {
    super.onNoteEdited(s, dto, e)

    // Same flow as the add callback: saving ends either way, and only success clears the edited
    // flag and goes back.
    isSaving = false

    if (e == null) {
      isNoteEdited = false

      val onBackPressedDispatcher = drActivity?.onBackPressedDispatcher
      onBackPressedDispatcher?.onBackPressed()

    } else {

      drActivity?.let {
        ToastUtils.showToast(it, this@DiaryNoteFragment2.context?.getString(R.string.patient_diary_note_s_update_failure_try_again))
      }
    }
  }

  override fun onNoteEdited(event: NoteEvent?, error: ServerError?) {
    super.onNoteEdited(event, error)
    // Needs patient to be non-null. Only a successful edit event for this patient and this note's
    // id closes the screen.
    if (error != null) {
      Logger2.error(tag, String.format("onNotifyNoteEdited: ERR: %s", error.formatMessage()))
    } else if (note != null
      && event != null && event.patientId == patient!!.patientId) {

      if ((event.id == note!!.id)) {
        closeFragment()
      }
    }
  }

  /**
   * show note content information on screen
   */
  fun displayNoteBody() {
    // Passes the note text straight to the HTML view; with no note, the view is left as it is.
    note?.let { currentNote -> noteBodyHtmlView.setContent(currentNote.text) }
  }

  fun initAttachmentsView() {

    attachmentContainer.let { container ->
      val attachments = noteAttachments
      Logger2.verbose(container.logTag, String.format("initAttachmentsView: found %d attachment(s)", attachments.size))
      // Existing views are removed first, so calling this twice does not duplicate attachments.
      container.removeAllViews() // Clear existing attachments

      for (attachment in attachments) {
        // Each known media type has its own view builder; any other DiaryMedia subtype is skipped.
        when (attachment) {
          is AudioItem -> container.addAudioAttachmentView(attachment)

          is PictureItem -> container.addPictureAttachmentView(attachment)

          is FileItem -> container.addFileAttachmentView(attachment)
        }
      }
    }
  }

  fun updateValidationButtons() {

    // The permission and flag computed here only go to the log. In every case validate ends up
    // hidden and confirm shown.
    val canValidate = drActivity?.permissionChecker?.validate == true

    val validable = false

    Logger2.verbose(tag, String.format("onNoteConvalidableStatusChange: validable=%s, hasPermission_NoteValidate=%s", validable, canValidate))

    validateButton.visibility = View.GONE
    confirmButton.visibility = View.VISIBLE
  }

  fun updateTimeText() {

    // creationTime is in milliseconds and DateUtils2 is given seconds, so 90,500 ms becomes 90. A
    // note from today shows only the time. Other notes show the date, a space, then the time.
    if (DateUtils2.isToday(note?.creationTime!! / 1000)) {
      timeTextView.text =
        DateUtils2.formatTime(context, note?.creationTime!! / 1000)
    } else {

      // context!! requires the fragment to be attached, and creationTime must be non-null on every
      // path above.
      val dateTextView = DateUtils2.formatDate(context!!, note?.creationTime!! / 1000)

      ViewUtils.setFormattedText(
        arrayOf<Any?>(
          dateTextView,
          " ",
          DateUtils2.formatTime(context, note?.creationTime!! / 1000)
        ),
        3,
        "%s%s%s",
        timeTextView
      )
    }
  }
}
