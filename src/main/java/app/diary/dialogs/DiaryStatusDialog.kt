/*
 * Builds a dialog that lists the status values configured in a patient's diary metadata. onCreate
 * looks up the metadata through the activity's drModule and maps each number to a StatusType. It
 * shows the result through a SelectionAdapter in a vertical RecyclerView. The cancel, confirm and
 * unselect-all buttons go to DiaryStatusButtonListener with codes 0, 1 and 2; that listener reads
 * recyclerAdapter, which onCreate assigns before wiring any button. patient must be set before the
 * dialog is shown.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SelectionAdapter
import app.archive.Logger2
import app.collections.ViewUtils
import app.dialog.ResultCallback
import state.MediaTypeResolver as StatusType
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import core.DomainItemContainer

class DiaryStatusDialog(val activity: DRActivity) : Dialog(activity) {

    val tag = DiaryStatusDialog::class.java.simpleName

    var listener: ResultCallback? = null

    var patient: DomainItemContainer? = null

    /**
     * Handed to SelectionAdapter as its second argument; the confirm button reads
     * recyclerAdapter.selectedItems instead.
     */
    val selected = ArrayList<StatusType>()
    var statusItems = ArrayList<StatusType>()
    lateinit var recyclerView: RecyclerView
    lateinit var recyclerAdapter: SelectionAdapter
    lateinit var layoutManager: LinearLayoutManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.dialog_status)
        Logger2.debug(tag, "onCreate")

        // try to make this dialog background transparent
        try {
            // A failure here only prints the trace, and the dialog keeps its default background.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        statusItems = ArrayList<StatusType>()
        // With a null result the list stays empty and only a warning is logged; a non-null result
        // must carry status, or the !! below throws.
        val metadata: DiaryMetadataDTO? = activity.drModule?.getPatientMetadata(patient!!.patientId)
        if (metadata == null) {
            Logger2.warn(tag, "loadData: WARN! missing configuration")
        } else {
            Logger2.verbose(tag, String.format("loadData: found %d items", metadata.status!!.getItemsAsArray().size))
            // Items keep metadata order and are not deduplicated. Each Number is truncated by
            // toInt before fromValue, so [3, 1.7] yields fromValue(3), fromValue(1).
            for (itemNumber: Number in metadata.status!!.getItemsAsArray()) {
                statusItems.add(StatusType.fromValue(itemNumber.toInt()))
            }
        }
        recyclerView = findViewById(R.id.statusRecycler)
        recyclerAdapter = SelectionAdapter(statusItems, selected)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL;
        recyclerView.layoutManager = layoutManager;
        ViewUtils.setupRecyclerView(recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = recyclerAdapter
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, layoutManager.orientation)
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.divider, null)!!)
        recyclerView.addItemDecoration(dividerItemDecoration);

        findViewById<AppCompatImageView>(R.id.cancelButton).let { button ->
            button.setOnClickListener(DiaryStatusButtonListener(this, 0))
        }
        findViewById<AppCompatImageView>(R.id.confirmButton).let { button ->
            button.setOnClickListener(DiaryStatusButtonListener(this, 1))
        }
        // Code 2 falls into the listener's else branch, which clears the selection.
        findViewById<AppCompatImageView>(R.id.unselectAllButton).let { button ->
            button.setOnClickListener(DiaryStatusButtonListener(this, 2))
        }
    } // onCreate()

} // class DiaryStatusDialog
