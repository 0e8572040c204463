/*
 * Shows a dialog that lists the standard phrases set up for one diary category, plus those of one
 * of its subjects when a subject is given, and lets a user with phraseEdit rights type and save a
 * new one. The caller must set patientContext and category before the dialog is created, because
 * onCreate loads phrases from the activity's drModule patient config right away. onCreate fills
 * the private phrases list once and hands it to a NoteHistoryAdapter. It also binds the buttons to
 * PhraseDialogClickListener with codes 0 to 3, which switch the views between list mode and the
 * new-phrase form. The lateinit views can be used only after onCreate.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NoteHistoryAdapter
import app.archive.Logger2
import app.collections.ViewUtils
import app.chart.data.ChartData
import app.diary.model2.ColorTag
import app.diary.model2.DateHeaderItem
import app.diary.model2.ItemEntry
import app.diary.model2.PhraseType
import app.recording.TextChangeListener
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.DelegatingCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectDTO

class PhrasePickerDialog(val activity: DRActivity) : Dialog(activity) {
    internal lateinit var phrasesRecyclerView: RecyclerView
    internal lateinit var phrasesAdapter: NoteHistoryAdapter
    internal lateinit var layoutManager: LinearLayoutManager
    /**
     * Gets the USER_CANCEL error when the close button is pressed.
     */
    var listener: DelegatingCallback? = null
    lateinit var newPhraseContainer: View
    internal lateinit var confirmButton: AppCompatImageView
    lateinit var confirmButtonContainer: View
    internal lateinit var addNewButton: View
    internal lateinit var newPhraseEditText: EditText
    /**
     * patientContext and category must be non-null before onCreate; subject may stay null, and
     * then only category phrases are listed.
     */
    var patientContext: ChartData? = null
    var category: ColorTag? = null
    var subject: DateHeaderItem? = null
    val logTag = PhrasePickerDialog::class.java.simpleName
    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    /**
     * Backs the adapter; it is cleared and filled once in onCreate.
     */
    private val phrases = ArrayList<ItemEntry>()
    internal lateinit var checkSubjectOnly: AppCompatCheckBox

    /**
     * Keeps config categories whose ID equals category.id and maps each of their phrases to a
     * CATEGORY ItemEntry whose parentId is the category id. Subject phrases are appended after
     * them. It also sets viewEmptyState, so that view must be assigned first.
     */
    fun loadStandardPhrases(): ArrayList<ItemEntry> {
        val patientID = patientContext?.patientId!!
        val category = category!!
        val subject = subject
        val result = ArrayList<ItemEntry>()
        // A null drModule or config makes the !! on Categories throw, so the patient config must
        // exist with a Categories list.
        val config = activity.drModule?.getPatientConfig(patientID)
        for (diaryCategoryDTO in config?.Categories!!) {
            // Without this skip, a category with no ID would match a category whose id is also
            // null.
            if (diaryCategoryDTO.ID == null) continue
            if (diaryCategoryDTO.ID != category.id) continue
            // A matching category without phrases moves on to the next category instead of ending
            // the scan.
            val diaryCategoryPhraseDTOS = diaryCategoryDTO.Phrases ?: continue
            for (diaryCategoryPhraseDTO in diaryCategoryPhraseDTOS!!) {
                Logger2.verbose(activity.logTag, java.lang.String.format("getStandardPhrases: phrase = %s", diaryCategoryPhraseDTO))
                val phrase = ItemEntry()
                phrase.id = diaryCategoryPhraseDTO.ID
                phrase.parentId = category.id!!
                phrase.type = PhraseType.CATEGORY
                phrase.text = diaryCategoryPhraseDTO.Text
                result.add(phrase)
            }

        }
        // Category phrases come first; for example, 2 category phrases and 1 subject phrase give
        // CATEGORY, CATEGORY, SUBJECT.
        if (subject != null) {
            val subjectPhrases = getStandardSubjectPhrases(patientID, category, subject)
            result.addAll(subjectPhrases)
        }
        // Empty state follows the freshly loaded result, before the adapter exists.
        viewEmptyState.visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
        Logger2.verbose(logTag, java.lang.String.format("loadStandardPhrases: found %d items", result.size))
        return result
    }

    /**
     * Reads the config again, applies the same category filter, first collects every subject whose
     * ID equals subject.id, and then maps their phrases to SUBJECT entries whose parentId is
     * subject.id. Several matching subjects each add their phrases.
     */
    private fun getStandardSubjectPhrases(patientID: String, category: ColorTag, subject: DateHeaderItem): List<ItemEntry> {
        val result = ArrayList<ItemEntry>()
        val config = activity.drModule?.getPatientConfig(patientID)
        for (diaryCategoryDTO in config?.Categories!!) {
            if (diaryCategoryDTO.ID == null) continue
            if (diaryCategoryDTO.ID != category.id) continue
            val subjectDTOs = diaryCategoryDTO.Subjects ?: continue
            val sList = ArrayList<DiarySubjectDTO>()
            for (diarySubjectDTO in subjectDTOs) {
                if (diarySubjectDTO.ID == subject.id) {
                    sList.add(diarySubjectDTO)
                }
            }
            for (diarySubjectDTO in sList) {
                val diarySubjectPhraseDTOS = diarySubjectDTO.Phrases ?: continue
                for (diarySubjectPhraseDTO in diarySubjectPhraseDTOS) {
                    Logger2.verbose(activity.logTag, java.lang.String.format("getStandardSubjectPhrases: phrase = %s", diarySubjectPhraseDTO))
                    val phrase = ItemEntry()
                    phrase.id = diarySubjectPhraseDTO.ID
                    phrase.parentId = subject.id
                    phrase.type = PhraseType.SUBJECT
                    phrase.text = diarySubjectPhraseDTO.Text
                    result.add(phrase)
                }
            }
        }
        return result
    }

    /**
     * Returns the dialog to list mode, the mirror of the add-new click. The empty state is judged
     * from the adapter's data, not from phrases. The add-new container must exist in the layout,
     * because of the !!.
     */
    fun showPhraseList() {
        newPhraseEditText.setText("")
        newPhraseContainer.visibility = View.GONE
        phrasesRecyclerView.visibility = View.VISIBLE
        viewEmptyState.visibility = if (phrasesAdapter.data.isEmpty()) View.VISIBLE else View.GONE
        confirmButtonContainer.visibility = View.GONE
        findViewById<View>(R.id.btn_phrase_picker_add_new_container)!!.setVisibility(View.VISIBLE)
        findViewById<View>(R.id.btn_phrase_picker_back_container)?.setVisibility(View.GONE)
        findViewById<View>(R.id.btn_phrase_picker_close_container)?.setVisibility(View.VISIBLE)
    }

    /**
     * Only hides the list and shows the loader; nothing in this class hides the loader again.
     */
    fun showLoader() {
        phrasesRecyclerView.visibility = View.GONE
        loaderView.visibility = View.VISIBLE
    }

    /**
     * setContentView must come before every findViewById, and viewEmptyState must be found before
     * loadStandardPhrases runs, because that method sets its visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_phrase_picker)

        Logger2.debug(logTag, java.lang.String.format("onCreate"))
        try {
            // A failure to clear the window background is printed and does not stop setup.
            this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        viewEmptyState = findViewById<View>(R.id.view_frame_empty)
        loaderView = findViewById<View>(R.id.view_frame_loader)

        // Clearing first keeps a repeated onCreate from listing phrases twice.
        phrases.clear()
        val loadedPhrases = loadStandardPhrases()
        phrases.addAll(loadedPhrases)
        phrasesRecyclerView = findViewById(R.id.list_phrases)
        phrasesAdapter = NoteHistoryAdapter(phrases)
        phrasesAdapter.activity = activity
        phrasesAdapter.presenter = CallbackHandler(13, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        phrasesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(phrasesRecyclerView)
        phrasesRecyclerView.setHasFixedSize(false)
        phrasesRecyclerView.adapter = phrasesAdapter

        val context = phrasesRecyclerView.context
        val dividerItemDecoration = DividerItemDecoration(context, layoutManager.orientation)
        val drawable = ResourcesCompat.getDrawable(this.context.resources, R.drawable.divider_black_grey, null)
        // The divider drawable must exist; the !! throws otherwise.
        dividerItemDecoration.setDrawable(drawable!!)
        phrasesRecyclerView.addItemDecoration(dividerItemDecoration)

        // Codes: close 0, back 1, confirm 2; add new uses 3, which reaches the listener's else
        // branch.
        var button = findViewById<AppCompatImageView>(R.id.btn_phrase_picker_close)
        button.setOnClickListener(PhraseDialogClickListener(this, 0))
        button = findViewById(R.id.btn_phrase_picker_back)
        button.setOnClickListener(PhraseDialogClickListener(this, 1))
        confirmButton = findViewById(R.id.btn_phrase_picker_confirm)
        confirmButton.setOnClickListener(PhraseDialogClickListener(this, 2))
        newPhraseEditText = findViewById(R.id.edit_phrase_picker_new_phrase)
        newPhraseContainer = findViewById(R.id.list_new)
        addNewButton = findViewById(R.id.btn_phrase_picker_add_new)
        addNewButton.setOnClickListener(PhraseDialogClickListener(this, 3))
        confirmButtonContainer = findViewById(R.id.btn_phrase_picker_confirm_container)
        newPhraseEditText.addTextChangedListener(TextChangeListener(14, this))
        checkSubjectOnly = findViewById(R.id.check_diary_only_this)

        // With a subject the box starts ticked, so confirm saves for the subject unless the user
        // unticks it.
        if (subject != null) {
            checkSubjectOnly.isChecked = true
            checkSubjectOnly.visibility = View.VISIBLE
        } else {
            checkSubjectOnly.isChecked = false
            checkSubjectOnly.visibility = View.GONE
        }

        // Without edit rights the user can only browse: confirm is hidden, add new is disabled and
        // back is hidden.
        if (activity.permissionChecker?.phraseEdit != true) {
            confirmButtonContainer.visibility = View.GONE
            addNewButton.setEnabled(false)
            findViewById<View>(R.id.btn_phrase_picker_back_container)?.setVisibility(View.GONE)
        }
    }
}
