/*
 * Edits the content of one diary note in a web-based rich text editor. onCreateView puts the note
 * text into the editor, reads an HTML page from the assets, fills its language and toolbar
 * placeholders, loads it, and registers the confirm-button and keyboard-layout listeners.
 * Note-edited and note-deleted events for this same patient and note call closeFragment, which
 * shows an OK dialog through the activity's connection helper. Keyboard visibility is tracked in
 * keyboardOpen; if the keyboard hides while pendingClose is set, the scheduled closeRunnable is
 * cancelled and a back press is dispatched instead.
 */
package app.diary.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.ClickHandler
import app.carousel.TaskRunnable
import app.zentalin.ui.DatePickerViewHolder
import app.collections.ViewUtils
import app.util.ToastUtils
import app.diary.dialogs.PhrasePickerDialog
import app.diary.events.NoteEvent
import app.diary.model2.DiaryNote
import app.diary2.DismissClearer
import app.error.ServerError
import app.keyboard.KeyboardLayoutCallback
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.DelegatingCallback
import app.web.KeyboardVisibilityHelper
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.commonlib.html.HtmlTextEditor
import settings.QuareriaSettings
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * diaryConfig may be null; the editor type then falls back to 1 in onCreateView.
 */
class DiaryNoteEditorFragment(
    val note: DiaryNote,
    val diaryConfig: DiaryConfigDTO?
) : DiaryNoteFragment() {

    companion object {
        const val NO_ACTION = 0
    }

    /* ************************************************************************************ */
    /* Fields                                                                               */
    /* ************************************************************************************ */
    lateinit var htmlTextEditor: HtmlTextEditor
    /**
     * Assigned in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnConfirm: View
    lateinit var secondaryView: View

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment;
     * closeRunnable is removed from it when the keyboard hides during a pending close.
     */
    val handler = Handler()
    val closeRunnable = TaskRunnable(27, this)

    /**
     * Set to the note content at the moment the view is created, together with the editor text.
     */
    var originalText = ""
    /**
     * When true, the next keyboard-hidden event navigates back instead of waiting for
     * closeRunnable.
     */
    var pendingClose = false

    /**
     * Mirrors the isOpen value of the latest keyboard event.
     */
    var keyboardOpen = false

    /**
     * Nullable so onDestroyView can unregister it and drop the reference.
     */
    private var keyboardLayoutCallback: KeyboardLayoutCallback? = null
    /**
     * Registered only between onResume and onPause.
     */
    private val emptyLayoutListener = EmptyGlobalLayoutListener()

    /* ************************************************************************************ */
    /* NoteFragment Api                                                                     */
    /* ************************************************************************************ */

    override fun onNoteEdited(event: NoteEvent?, error: ServerError?) {
        super.onNoteEdited(event, error)
        // On a server error the event is only logged and the editor stays open.
        if (error != null) {
            ViewUtils.logError(
                "onNotifyNoteEdited: ERR: %s",
                1,
                "h",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        // Only an event for this exact note closes the editor, for example an edit of another note
        // of the same patient is ignored; a null event short-circuits before patient!! is read.
        if (event != null && event.patientId == patient!!.patientId && event.id == note.id) {
            closeFragment()
        }
    }

    override fun onNoteDeleted(event: NoteEvent?, error: ServerError?) {
        super.onNoteDeleted(event, error)
        if (error != null) {
            ViewUtils.logError(
                "onNotifyNoteDeleted: ERR: %s",
                1,
                "h",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        // Same matching rule as for edits: patient id and note id must both match.
        if (event != null && event.patientId == patient!!.patientId && event.id == note.id) {
            closeFragment()
        }
    }

    /* ***** Fragment Api ****************************** */

    override fun onKeyboardVisibilityChanged(keyboardHeight: Int, isOpen: Boolean) {
        super.onKeyboardVisibilityChanged(keyboardHeight, isOpen)

        SavedStateHelpers.logInfo(
            "onKeyboardEvent: isOpen=%s",
            1,
            "h",
            arrayOf<Any?>(isOpen)
        )

        // Updated before the pending-close check, so it stays current even when a back press
        // follows.
        keyboardOpen = isOpen
        // on hide keyboard
        if (!isOpen && pendingClose) {
            handler.removeCallbacks(closeRunnable)
            // Null-safe on activity, so a detached fragment just skips the back press.
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        SavedStateHelpers.logDebug(
            "onCreateView: %s",
            1,
            "h",
            arrayOf<Any?>(note)
        )

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.fragment_editor_diary_note, container, false)

        // ------------------------------------------------------------------
        //  Prepare Header Fragment
        // ------------------------------------------------------------------
        if (patient != null) {
            // prepare date picker
            dateView = DatePickerViewHolder(root)

            // update date picker
            if (activity is DRActivity && (activity as DRActivity).drModule != null && (activity as DRActivity).serviceHelper!!.serviceBound) {
                // The date is refreshed only when the activity is a DRActivity with a module and a
                // bound service; serviceHelper!! throws if the helper itself is null.
                onDataRefresh()
            }
        }

        // ------------------------------------------------------------------
        //  Prepare Fragment Page
        // ------------------------------------------------------------------
        // find buttons
        btnConfirm = root.findViewById(R.id.popup_menu_icon_confirm)

        // find layouts
        htmlTextEditor = root.findViewById(R.id.summernote)

        secondaryView = root.findViewById(R.id.secondary_view)

        htmlTextEditor.setText(note.content)

        // Kept next to the editor text so both start from the same note content.
        originalText = note.content

        // Uses the configured editor type, or 1 when the config or its field is null.
        htmlTextEditor.setEditorType(diaryConfig?.RichTextEditorConfig ?: 1)

        val language = htmlTextEditor.language

        // read the editor page from the assets
        val buf = StringBuilder()
        // A failed asset read is only logged; buf keeps whatever was read, possibly nothing, and
        // that page is still loaded below.
        try {
            htmlTextEditor.context.assets.open("summernote.html").use { inputStream ->
            val reader = BufferedReader(InputStreamReader(inputStream))

            var str: String?
            var isFirst = false
            // readLine strips line terminators; isFirst turns true after the first line, so a
            // newline goes before every line but the first, e.g. lines "a" and "b" give "a\nb"
            // with no trailing newline.
            while (reader.readLine().also { str = it } != null) {
                if (isFirst) buf.append("\n")
                buf.append(str)
                isFirst = true
            }
            }

        } catch (e: Exception) {
            Log.e("HtmlTextEditor", "getSummerNoteByLang:: Error " + e.message)
        }
        var htmlContent = buf.toString()

        val scriptLanguage: String
        val languageLocalize: String
        // Both NO and NB map to the nb-NO files; any code not listed leaves both strings empty, so
        // no language script is added and the placeholders are simply removed.
        when (language.uppercase()) {
            "NO", "NB" -> {
                languageLocalize = "<script src=\"lang/summernote-nb-NO.min.js\"></script>"
                scriptLanguage = "lang: 'nb-NO',"
            }

            "DE" -> {
                languageLocalize = "<script src=\"lang/summernote-de-DE.min.js\"></script>"
                scriptLanguage = "lang: 'de-DE',"
            }

            "FR" -> {
                languageLocalize = "<script src=\"lang/summernote-fr-FR.min.js\"></script>"
                scriptLanguage = "lang: 'fr-FR',"
            }

            "ES" -> {
                languageLocalize = "<script src=\"lang/summernote-es-ES.min.js\"></script>"
                scriptLanguage = "lang: 'es-ES',"
            }

            "RU" -> {
                languageLocalize = "<script src=\"lang/summernote-ru-RU.min.js\"></script>"
                scriptLanguage = "lang: 'ru-RU',"
            }

            "NL" -> {
                languageLocalize = "<script src=\"lang/summernote-nl-NL.min.js\"></script>"
                scriptLanguage = "lang: 'nl-NL',"
            }

            "HU" -> {
                languageLocalize = "<script src=\"lang/summernote-hu-HU.min.js\"></script>"
                scriptLanguage = "lang: 'hu-HU',"
            }

            "RO" -> {
                languageLocalize = "<script src=\"lang/summernote-ro-RO.min.js\"></script>"
                scriptLanguage = "lang: 'ro-RO',"
            }

            "PL" -> {
                languageLocalize = "<script src=\"lang/summernote-pl-PL.min.js\"></script>"
                scriptLanguage = "lang: 'pl-PL',"
            }

            "IT" -> {
                languageLocalize = "<script src=\"lang/summernote-it-IT.min.js\"></script>"
                scriptLanguage = "lang: 'it-IT',"
            }

            "DA" -> {
                languageLocalize = "<script src=\"lang/summernote-da-DK.min.js\"></script>"
                scriptLanguage = "lang: 'da-DK',"
            }

            "FI" -> {
                languageLocalize = "<script src=\"lang/summernote-fi-FI.min.js\"></script>"
                scriptLanguage = "lang: 'fi-FI',"
            }

            "SV" -> {
                languageLocalize = "<script src=\"lang/summernote-sv-SE.min.js\"></script>"
                scriptLanguage = "lang: 'sv-SE',"
            }

            "TR" -> {
                languageLocalize = "<script src=\"lang/summernote-tr-TR.min.js\"></script>"
                scriptLanguage = "lang: 'tr-TR',"
            }

            else -> {
                languageLocalize = ""
                scriptLanguage = ""
            }
        }

        // replace substitutes every occurrence; a placeholder missing from the page leaves the
        // content unchanged.
        htmlContent = htmlContent.replace("<\$SUMMERNOTE_LANGUAGE>", scriptLanguage)
        htmlContent = htmlContent.replace("<\$SCRIPT_LANGUAGE>", languageLocalize)

        val paragraphOptions: String
        val styleOptions: String
        // Toolbar groups by option value: 4 gives no paragraph group and basic styles, 2 gives
        // only the list buttons plus basic styles, 3 gives style and paragraph without lists plus
        // strikethrough, and any other value gives everything.
        when (htmlTextEditor.ackOptions) {
            4 -> {
                paragraphOptions = ""
                styleOptions = "['style', ['bold', 'italic', 'underline', 'clear']],"

            }

            2 -> {
                paragraphOptions = "['para', ['ul', 'ol']],"
                styleOptions = "['style', ['bold', 'italic', 'underline', 'clear']],"
            }

            3 -> {
                paragraphOptions = "['para', ['style', 'paragraph' ]],"
                styleOptions = "['style', ['bold', 'italic', 'underline', 'clear', 'strikethrough']],"
            }

            else -> {
                paragraphOptions = "['para', ['style', 'paragraph', 'ul', 'ol']],"
                styleOptions = "['style', ['bold', 'italic', 'underline', 'clear', 'strikethrough']],"
            }
        }

        htmlContent = htmlContent.replace("<\$PARAGRAPH_OPTIONS>", paragraphOptions)
        htmlContent = htmlContent.replace("<\$STYLE_OPTIONS>", styleOptions)

        // load summernote in a web view
        htmlTextEditor.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html; charset=utf-8", "utf-8", "file:///android_asset/")

        // keyboard listeners for Android 10
        if (!QuareriaSettings.getInstance(activity?.applicationContext).duhTheme &&
            android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            htmlTextEditor.keyboardVisibilityHelper = KeyboardVisibilityHelper(htmlTextEditor.context)
        }

        btnConfirm.setOnClickListener(ClickHandler(25, this@DiaryNoteEditorFragment))

        // A transparent background lets the layout behind the editor show through.
        htmlTextEditor.setBackgroundColor(Color.TRANSPARENT)

        keyboardLayoutCallback = KeyboardLayoutCallback(this@DiaryNoteEditorFragment, root)
        // Removed again in onDestroyView so the callback does not outlive the view.
        root.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutCallback)

        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Any other menu item goes straight to the superclass.
        if (item.itemId == R.id.menu_item_select_standard_phrase) {
            if (activity is DRActivity) {
                val drActivity = activity as DRActivity
                // patient and note.owner are asserted non-null and throw if either is missing when
                // the phrase picker is requested.
                val currentPatient = patient!!
                val category = note.owner!!
                val subject = note.patient
                val callback = DelegatingCallback(9, this)
                Logger2.verbose(
                    drActivity.logTag,
                    String.format("showSelectStandardPhraseDialog: category: %s", category)
                )
                val dialog = PhrasePickerDialog(drActivity)
                dialog.listener = callback
                dialog.patientContext = currentPatient
                dialog.category = category
                dialog.subject = subject
                dialog.setOnDismissListener(DismissClearer(drActivity, 10))
                dialog.show()
                // The open dialog is stored on the activity as activeDialog.
                drActivity.activeDialog = dialog
            }
        }

        // The superclass is called even after the phrase dialog was opened, so its result decides
        // the return value.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Throws a NullPointerException if the fragment has no view at resume time.
        view?.viewTreeObserver!!.addOnGlobalLayoutListener(emptyLayoutListener)
    }

    override fun onPause() {
        super.onPause()

        view?.viewTreeObserver!!.removeOnGlobalLayoutListener(emptyLayoutListener)
    }

    override fun onDestroyView() {
        // Unregistered before super.onDestroyView, while view is still available.
        keyboardLayoutCallback?.let { view?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        keyboardLayoutCallback = null
        super.onDestroyView()
    }

    /* ***** event handlers **************************** */

    fun closeFragment() {
        Logger2.verbose("h", "closeFragment");

        // If the activity is not a BaseActivity or has no connection helper, no dialog is shown
        // and nothing else happens.
        val baseActivity = activity as? BaseActivity
        val connection = baseActivity?.connectionHelper
        connection?.showOkDialog(getString(R.string.info_data_modified), CallbackHandler(9, this))
    }

}
