/*
 * Presents diary records as a checklist in a dialog. onCreate builds a vertical RecyclerView with
 * a divider over a CheckListAdapter that holds the records and selection lists. It connects the
 * unselect-all, cancel and confirm buttons to DialogButtonListener, puts the view into a loading
 * state and then starts a TaskRunner on a new thread. The chosen items reach listener only when
 * confirm is pressed, through DialogButtonListener.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CheckListAdapter
import app.archive.Logger2
import app.chart.data.ChartData
import app.collections.ViewUtils
import app.diary.ui.TaskRunner
import app.diary.model2.DiaryAuthor
import app.dialog.ResultCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

class DiaryRecordsDialog(val activity: DRActivity) : Dialog(activity) {
    val tag = DiaryRecordsDialog::class.java.simpleName
    
    /**
     * DialogButtonListener reads this on cancel and confirm, and while it is null those buttons
     * only dismiss the dialog.
     */
    var listener: ResultCallback? = null
    val records: ArrayList<DiaryAuthor> = ArrayList()
    var selectedRecords: ArrayList<DiaryAuthor> = ArrayList()
    var itemSelector: ChartData? = null
    lateinit var loaderView: View
    lateinit var viewEmptyState: View
    lateinit var recyclerAdapter: CheckListAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var layoutManager: LinearLayoutManager
    lateinit var buttonsContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.diary_records_popup_dialog)
        val msg = "onCreate".format()
        Logger2.debug(tag, msg)
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        buttonsContainer = findViewById(R.id.buttonsContainer)
        loaderView = findViewById(R.id.loaderView)
        viewEmptyState = findViewById(R.id.emptyStateView)

        // A fresh list is made on each onCreate before the adapter is built, so the adapter is
        // always given an empty selection list.
        selectedRecords = ArrayList()

        recyclerView = findViewById(R.id.recyclerView)
        recyclerAdapter = CheckListAdapter(
            selectedRecords,
            records
        )

        layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = recyclerAdapter
        val divider = DividerItemDecoration(
            recyclerView.context,
            layoutManager.orientation
        )

        val dividerDrawable =
            ResourcesCompat.getDrawable(context.resources, R.drawable.recycler_view_divider, null)!!
        divider.setDrawable(dividerDrawable)
        recyclerView.addItemDecoration(divider)

        val unselectAllButton = findViewById<AppCompatImageView>(R.id.unselectAllButton)
        val confirmButton = findViewById<AppCompatImageView>(R.id.confirmButton)
        val cancelButton = findViewById<AppCompatImageView>(R.id.cancelButton)

        // These indices must match the branches in DialogButtonListener: 0 is cancel, 1 is
        // confirm, and 2 falls to the unselect-all branch.
        unselectAllButton.setOnClickListener(DialogButtonListener(this, 2))
        cancelButton.setOnClickListener(DialogButtonListener(this, 0))
        confirmButton.setOnClickListener(DialogButtonListener(this, 1))

        // At first only the loader is visible, while the list, empty state and buttons stay
        // hidden, and this class never changes them again.
        loaderView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        buttonsContainer.visibility = View.GONE

        // The task runs off the main thread and gets a main-thread handler for posting back
        val mainHandler = Handler(Looper.getMainLooper())
        val runner = TaskRunner(type = 2, dlg = this, handler = mainHandler)
        // No reference to the thread is kept, so the dialog has no way to stop it, even after
        // dismiss.
        Thread(runner).start()

    }
}
