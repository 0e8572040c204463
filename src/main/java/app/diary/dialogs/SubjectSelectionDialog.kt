/*
 * Shows a dialog listing note subjects for one patient and color tag, with a text field for a new
 * subject. onCreate fetches candidates from the activity using filter.id and the patient id, sorts
 * them with KindComparator(27), keeps only DateHeaderItem entries and shows them through
 * TextAdapter2. Row taps go to a DispatchListener, and the two image buttons go to
 * SubjectDialogButtonListener. onCreate then adds changeListener to drPreferences.subscribers;
 * either button removes it again. patient and filter must be set before the dialog is shown, since
 * both are read with !!.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chart.DispatchListener
import app.adapter.TextAdapter2
import app.archive.Logger2
import app.collections.KindComparator
import app.collections.ViewUtils
import app.diary.model2.ColorTag
import app.diary.model2.DateHeaderItem
import app.vitals.datasets.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import core.DomainItemContainer
import java.lang.ref.WeakReference

class SubjectSelectionDialog(val activity: DRActivity) : Dialog(activity) {

    var filter: ColorTag? = null

    /**
     * Receives onError with USER_CANCEL on cancel, or onSuccess with the typed text on confirm,
     * from SubjectDialogButtonListener.
     */
    var listener: CallbackHandler? = null

    var patient: DomainItemContainer? = null

    lateinit var subjectsRecyclerView: RecyclerView
    lateinit var subjectsAdapter: TextAdapter2
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Read by SubjectDialogButtonListener on confirm; its text becomes the onSuccess result.
     */
    lateinit var newSubjectEditText: EditText
    lateinit var imgDiaryAddNewSubjectButtonContainer: View

    val tag = SubjectSelectionDialog::class.java.simpleName

    // called when the diary preferences change
    val changeListener: () -> Unit = {
        Logger2.verbose(tag, String.format("onChanged: canSetFreeSubject=%s", activity.drPreferences.freeSubject))
        val addNewSubjectButton: View = findViewById(R.id.imgDiaryAddNewSubjectButton)
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.dialog_subject)

        Logger2.debug(tag, "onCreate")

        // try to make this dialog background transparent
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        val patientId = patient!!.patientId
        val candidates = activity.getNoteSubjects(filter!!.id, patientId)

        // Sorting happens before filtering, so the kept items stay in comparator order and items
        // of any other type are dropped.
        val sorted = candidates.sortedWith(KindComparator(27)).filterIsInstance<DateHeaderItem>()

        // Counts candidates before filtering: 5 candidates of which 3 are DateHeaderItem log 5 but
        // show 3 rows.
        Logger2.verbose(tag, String.format("onCreate: found %d items", candidates.size))

        subjectsRecyclerView = findViewById(R.id.list)
        subjectsAdapter = TextAdapter2(sorted)
        // Tapping a candidate delivers it to the listener and closes the dialog.
        subjectsAdapter.listener = DispatchListener(24, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL;
        subjectsRecyclerView.layoutManager = layoutManager;
        ViewUtils.setupRecyclerView(subjectsRecyclerView)
        subjectsRecyclerView.setHasFixedSize(false)
        subjectsRecyclerView.adapter = subjectsAdapter
        val dividerItemDecoration = DividerItemDecoration(subjectsRecyclerView.context, layoutManager.orientation)
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.divider, null)!!)
        subjectsRecyclerView.addItemDecoration(dividerItemDecoration);

        findViewById<AppCompatImageView>(R.id.cancelButton).let { button ->
            button.setOnClickListener(SubjectDialogButtonListener(this, 0))
        }
        findViewById<AppCompatImageView>(R.id.confirmButton).let { button ->
            button.setOnClickListener(SubjectDialogButtonListener(this, 1))
        }

        imgDiaryAddNewSubjectButtonContainer = findViewById(R.id.addSubjectButtonContainer)
        newSubjectEditText = findViewById(R.id.newSubjectEditText)

        // Hidden at start, whatever the preferences say.
        imgDiaryAddNewSubjectButtonContainer.visibility = View.GONE

        // subscribe to preference changes, then apply the current state once
        val preferences = activity.drPreferences
        val subscribers = preferences.subscribers
        val before = subscribers.size
        // Only a WeakReference is stored, so the subscription lasts only as long as the lambda
        // stays reachable through this dialog's changeListener field.
        subscribers.add(WeakReference(changeListener))
        Logger2.verbose("a", String.format("addOnChangeEventSubscriber: before: %d, after: %d --- %s", before, subscribers.size, subscribers))
        changeListener()
    } // onCreate()

} // class SubjectSelectionDialog
