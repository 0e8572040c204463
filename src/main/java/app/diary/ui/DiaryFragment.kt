/*
 * Serves as the base fragment for the diary screens. It holds its DRActivity from attach until
 * detach or destroy, and builds and refreshes the options menu according to the concrete subclass
 * and the user's preferences. It implements the note and module callback interfaces, mostly with
 * hooks that only log, so subclasses override the ones they need. fetchDiaryConfiguration
 * registers a callback under a patient id before asking the activity's DRModule for that patient's
 * configuration, and onConfigLoaded later notifies and removes every callback stored under that
 * id.
 */
package app.diary.ui

import app.chart.data.ChartData
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.archive.Logger2.debug
import app.archive.Logger2.verbose
import app.archive.Logger2.warn
import app.diary.model2.DiaryMedia
import app.diary2.DiaryConfigCallback
import app.diary2.DiaryNoteCallback
import app.error.ServerError
import app.modules2.ModuleEventListener
import app.motion.MotionUtils
import app.diary.events.NoteEvent
import app.prefs.AppPreferences
import settings.QuareriaSettings as AppSettings

import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.DRModule
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError

import core.BedInfo

import java.io.File

open class DiaryFragment : Fragment(), DiaryNoteCallback, ModuleEventListener {
    /**
     * Always DiaryFragment's own simple name unless a subclass overrides it. The log lines
     * therefore add javaClass.simpleName separately to tell subclasses apart.
     */
    open val logTag: String = DiaryFragment::class.java.getSimpleName()
    /**
     * Non-null only between onAttach and onDetach/onDestroy. Menu code checks it before touching
     * preferences or resources.
     */
    var diaryActivity: DRActivity? = null

    /** The diary activity, as the note screens and their handlers read it. */
    val drActivity: DRActivity?
        get() = diaryActivity

    /** The patient whose diary this screen shows; the activity sets it when it opens the screen. */
    var patient: ChartData? = null

    /**
     * Another read-only view of patient; both return the same value.
     */
    val chartData: ChartData?
        get() = patient

    /**
     * Without setHasOptionsMenu the framework would not call onCreateOptionsMenu or
     * onPrepareOptionsMenu for this fragment. Subclasses cannot override this because it is final.
     */
    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment may only be hosted by a DRActivity; any other host makes this cast throw
        // ClassCastException.
        diaryActivity = context as DRActivity
    }

    override fun onResume() {
        super.onResume()
        val activity = getActivity()
        if (activity != null) {
            // Invalidating on every resume makes onPrepareOptionsMenu run again, so the
            // review-patients visibility follows preference changes made while the screen was
            // hidden.
            activity.supportInvalidateOptionsMenu()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only logs. The view itself comes from the base Fragment unless a subclass overrides this
        // method.
        debug(logTag, String.format("onCreateView: {%s}", this.javaClass.getSimpleName()))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    final override fun onDetach() {
        super.onDetach()
        diaryActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        diaryActivity = null
    }

    /**
     * Holds the last menu handed to onCreateOptionsMenu, stored whether or not the activity was
     * attached.
     */
    var optionsMenu: Menu? = null

    /**
     * The concrete subclass decides the menu. The editor and DiaryNoteFragment2 inflate their own
     * menu resources, and every other subclass only adjusts and tints items already in the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        val uiThemeColor: Int
        val activity = diaryActivity
        verbose(logTag, String.format("onCreateOptionsMenu: {%s} menu=%s", this.javaClass.getSimpleName(), menu))

        if (activity != null) {
            val appContext = activity.getApplicationContext()

            // obtains the UI theme color
            uiThemeColor = ContextCompat.getColor(appContext, R.color.action_text)

            // the duh theme uses its own menu color
            val useDuhTheme = AppSettings.getInstance(appContext).duhTheme
            // menuColor is the color used for icon tinting. uiThemeColor only matters when the duh
            // theme setting is off.
            val menuColor = if (useDuhTheme) ContextCompat.getColor(appContext, R.color.duh_text) else uiThemeColor

            if (this is DiaryNoteEditorFragment) {
                inflater.inflate(R.menu.dr_diary_editor, menu)
            } else if (this is DiaryNoteFragment2) {
                inflater.inflate(R.menu.dr_diary, menu)
            } else {
                // the review patients item is hidden in my patients only mode
                val isMyPatientsModeEnable = this is DomainItemsFragment
                val prefs = AppPreferences.getInstance(activity)
                // True when preferences exist and either auto-enable is the string "1" or
                // userRightsMode is 1. For a DomainItemsFragment with auto-enable "0" and
                // userRightsMode 2, the review item stays visible, while in every other subclass
                // it is hidden.
                val isSessionInMyPatientsMode =
                    prefs != null && ((prefs.getAutoEnableMyPatients() == "1")
                            || (AppSettings.getInstance(activity).userRightsMode == 1))

                val menuReviewPatientsOption = isMyPatientsModeEnable && !isSessionInMyPatientsMode
                val size = menu.size()
                for (i in 0..<size) {
                    val item = menu.getItem(i)
                    if (item.getItemId() == R.id.menu_review_patients) {
                        // prevents that the "choose patients" item if visible when "my patients only" is enabled
                        item.setVisible(menuReviewPatientsOption)
                    }
                    // Every item in the menu is tinted, not only the review item.
                    MotionUtils.tintMenuItemIcon(menu, item.getItemId(), menuColor);
                }
            }

            // Stored in both branches, so optionsMenu is set even when the fragment had no
            // activity.
            optionsMenu = menu
        } else {
            optionsMenu = menu
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Recomputes the same visibility rule as onCreateOptionsMenu on every prepare, so the item
     * reflects the current preferences after onResume invalidates the menu. Nothing changes while
     * detached.
     */
    final override fun onPrepareOptionsMenu(menu: Menu) {
        verbose(logTag, String.format("onPrepareOptionsMenu: {%s} menu=%s", this.javaClass.getSimpleName(), menu))
        val activity = diaryActivity
        if (activity != null) {
            // the review patients item is hidden in my patients only mode
            val isMyPatientsModeEnable = this is DomainItemsFragment
            val prefs = AppPreferences.getInstance(activity)
            val isSessionInMyPatientsMode =
                prefs != null && ((prefs.getAutoEnableMyPatients() == "1")
                        || (AppSettings.getInstance(activity).userRightsMode == 1))

            val menuReviewPatientsOption = isMyPatientsModeEnable && !isSessionInMyPatientsMode
            menu.findItem(R.id.menu_review_patients).setVisible(menuReviewPatientsOption)
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Empty hooks for subclasses. The base class does nothing on refresh or loading changes.
     */
    open fun onDataRefresh() {}

    open fun onServiceBound() {
        verbose(logTag, String.format("onServiceBound: {%s}", this.javaClass.getSimpleName()))
    }

    open fun onLoadingChanged(loading: Boolean) {}

    open fun onPermissionsUpdated() {
        verbose(logTag, String.format("onPermissionUpdate {%s} error=%s", this.javaClass.getSimpleName(), null));
    }

    open fun onWebApiConfigured() {
        verbose(logTag, String.format("onWebApiConfigurationCompleted: {%s}", this.javaClass.getSimpleName()));
    }

    /**
     * Module and callback notifications are ignored here unless a subclass overrides them.
     */
    override fun onError(error: String?) {}

    override fun onModuleLoaded(bedInfo: BedInfo?) {}

    override fun onComplete() {}

    override fun onConfigLoaded(patientId: String?, config: DiaryConfigDTO?, error: CodedError?) {
        verbose(logTag, String.format("onGetPatientCategoriesAndTags {%s}", this.javaClass.getSimpleName()))
        // The callbacks stored for this patient are notified once and then cleared, whether the
        // load succeeded or failed. A non-null error is passed on as a UMSError carrying its message.
        val callbacks = pendingCallbacks.remove(patientId).orEmpty()
        // A null patientId looks up the null key, which fetchDiaryConfiguration never adds because
        // its patientId is non-null, so no callback is notified.
        callbacks.forEach {
            if (error == null) it.onConfirm() else it.onError(UMSError(error.message))
        }
        // Clears the single pending reference only when it was among the callbacks just answered.
        // If a later fetch for another patient replaced it, that newer callback is kept.
        if (pendingCallback in callbacks) pendingCallback = null
    }

    /**
     * The note callbacks from here down only log, and the result, data and error are ignored
     * unless a subclass overrides them.
     */
    override fun onMetadataLoaded(patientID: String, requestId: String?, data: DiaryMetadataDTO?, error: CodedError?) {
        verbose(logTag, String.format("onGetPatientDiarySnapshot {%s}", this.javaClass.getSimpleName()))
    }

    override fun onMetadataSaved(patientID: String, data: DiaryMetadataDTO?, error: CodedError?) {
        verbose(logTag, String.format("onCreatePatientDiarySnapshot {%s}", this.javaClass.getSimpleName()))
    }

    /**
     * These four are final, so subclasses cannot react to phrase loading, discarding or cancelling
     * through them.
     */
    final override fun onCategoryPhrasesLoaded(patientID: String?, phraseDTO: DiaryCategoryPhraseDTO?, error: CodedError?) {
        verbose(logTag, String.format("onAddPhraseForCategory {%s}", this.javaClass.getSimpleName()))
    }

    final override fun onSubjectPhrasesLoaded(patientID: String?, phraseDTO: DiarySubjectPhraseDTO?, error: CodedError?) {
        verbose(logTag, String.format("onAddPhraseForSubject {%s}", this.javaClass.getSimpleName()))
    }

    final override fun onNoteDiscarded(patientID: String?, phraseId: String?, error: CodedError?) {
        verbose(logTag, String.format("onDeletePhraseCategory {%s}", this.javaClass.getSimpleName()))
    }

    final override fun onNoteCancelled(patientID: String?, phraseId: String?, error: CodedError?) {
        verbose(logTag, String.format("onDeletePhraseSubject {%s}", this.javaClass.getSimpleName()))
    }

    override fun onTemplateLoaded(patientID: String?, template: DiaryTemplateDTO?, error: CodedError?) {
        verbose(logTag, String.format("onCreateTemplateForSubject {%s}", this.javaClass.getSimpleName()))
    }

    override fun onSnapshotLoaded(patientID: String?, requestId: String?, snapshot: DiarySnapshotDTO?, error: CodedError?) {
        verbose(logTag, String.format("onGetPatientNotes {%s}", this.javaClass.getSimpleName()))
    }

    override fun onNoteHistoryLoaded(patientID: String?, noteId: String?, history: DiaryNoteHistoryDTO?, error: CodedError?) {
        verbose(logTag, String.format("onPatientNoteHistory {%s}", this.javaClass.getSimpleName()))
    }

    override fun onNoteAdded(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        verbose(logTag, String.format("onSetPatientNoteRelevant {%s}", this.javaClass.getSimpleName()))
    }

    override fun onNoteEdited(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        verbose(logTag, String.format("onEditPatientNote {%s}", this.javaClass.getSimpleName()))
    }

    override fun onNoteRelevanceChanged(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        verbose(logTag, String.format("onAddPatientNote {%s}", this.javaClass.getSimpleName()))
    }

    override fun onNoteDeleted(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        verbose(logTag, String.format("onDeletePatientNote {%s}", this.javaClass.getSimpleName()))
    }

    /**
     * Media transfer results arrive here. The base class only logs them, whatever the error.
     */
    open fun onPatientNoteMediaDownloaded(patientID: String?, mediaID: String?, error: UMSError?) {
        verbose(logTag, String.format("onDownloadPatientNoteMedia {%s}", this.javaClass.getSimpleName()))
    }

    open fun onPatientNoteMediaThumbDownloaded(patientID: String?, mediaID: String?, error: UMSError?) {
        verbose(logTag, String.format("onDownloadPatientNoteMediaThumb {%s}", this.javaClass.getSimpleName()))
    }

    open fun onPatientNoteMediaUploaded(patientID: String?, file: File?, media: DiaryMedia?, mediaDTO: DiaryMediaDTO?, error: CodedError?) {
        verbose(logTag, String.format("onUploadPatientNoteMedia {%s}", this.javaClass.getSimpleName()))
    }

    open fun onDiaryConfigurationChanged(error: ServerError?) {
        verbose(logTag, String.format("onNotifyDiaryConfigurationChange {%s}", this.javaClass.getSimpleName()))
    }

    /**
     * These overloads take a NoteEvent and ServerError and are separate from the DiaryNoteDTO
     * callbacks of the same names above.
     */
    open fun onNoteAdded(event: NoteEvent?, error: ServerError?) {
        verbose(logTag, String.format("onNotifyNoteAdded {%s}", this.javaClass.getSimpleName()))
    }

    open fun onNoteEdited(event: NoteEvent?, error: ServerError?) {
        verbose(logTag, String.format("onNotifyNoteEdited {%s}", this.javaClass.getSimpleName()))
    }

    open fun onNoteRelevantUpdated(event: NoteEvent?, error: ServerError?) {
        verbose(logTag, String.format("onNotifyNoteRelevantUpdated {%s}", this.javaClass.getSimpleName()))
    }

    open fun onNoteDeleted(event: NoteEvent?, error: ServerError?) {
        verbose(logTag, String.format("onNotifyNoteDeleted {%s}", this.javaClass.getSimpleName()))

    }

    /**
     * Subclasses override this to adjust layout when the keyboard opens or closes; height is
     * passed through unchanged.
     */
    open fun onKeyboardVisibilityChanged(height: Int, isOpen: Boolean) {
        verbose(logTag, "onKeyboardEvent: isOpen=$isOpen height=$height")

    }

    open fun onSignatureFieldVisibilityChanged(visible: Boolean) {
        verbose(logTag, String.format("onShowSignatureField_Change {%s}", this.javaClass.getSimpleName()))
    }

    /**
     * An empty override; refreshing is left to subclasses.
     */
    override fun refresh() {}


    fun fetchDiaryConfiguration(patientId: String, callback: DiaryConfigCallback?) {
        debug(logTag, String.format("fetchDiaryConfiguration: {%s} patient: %s", this.javaClass.getSimpleName(), patientId))
        // Set before the request so onConfigLoaded finds it. Callbacks are kept per patient, so
        // an earlier caller is still notified when its own reply arrives.
        pendingCallback = callback
        // A null callback is not stored but still clears pendingCallback. Registering the same
        // callback twice stores it twice, so it is notified twice when the reply arrives.
        if (callback != null) pendingCallbacks.getOrPut(patientId) { mutableListOf() }.add(callback)
        // Must be called while attached to a DRActivity, otherwise this cast throws.
        val activity = getActivity() as DRActivity
        val module: DRModule? = activity.drModule
        // Without a module no request is sent. The callback stays registered and is only notified
        // if a later onConfigLoaded arrives for the same patient.
        if (module != null) {
            module.getPatientCategoryAndTagConfig(patientId)
            return
        }
        warn(activity.logTag, "getPatientCategoryAndTagConfig::WARN module is null");
    }


    /**
     * The most recent callback passed to fetchDiaryConfiguration. onConfigLoaded resets it to null
     * once that callback has been notified.
     */
    var pendingCallback: DiaryConfigCallback? = null

    /**
     * Callbacks waiting for a configuration reply, keyed by patient id in registration order. Each
     * key's entry is removed as soon as its reply is handled.
     */
    private val pendingCallbacks = mutableMapOf<String?, MutableList<DiaryConfigCallback>>()
}
