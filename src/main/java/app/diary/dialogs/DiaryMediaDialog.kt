/*
 * Builds a dialog that lists the media kinds a patient's diary metadata allows. onCreate reads the
 * patient's metadata through the activity's drModule and turns the image, audio and pdf counts
 * into MediaType entries. It hands that list and the selected list to an EnumAdapter shown in a
 * vertical RecyclerView. patient must be assigned before the dialog is shown, because onCreate
 * dereferences it with !!. The cancel, confirm and unselect-all buttons each get a
 * ReasonSelectionClickListener built with this dialog and their own code: 0, 1 and 2.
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
import app.adapter.EnumAdapter
import app.archive.Logger2
import app.collections.ViewUtils
import app.dialog.ResultCallback
import app.diary.model2.MediaType
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import core.DomainItemContainer

class DiaryMediaDialog(val activity: DRActivity) : Dialog(activity) {

    val tag = DiaryMediaDialog::class.java.simpleName

    var listener: ResultCallback? = null

    var patient: DomainItemContainer? = null

    /**
     * Passed to EnumAdapter together with mediaTypes; declared val, so the same list instance
     * lives for the whole dialog.
     */
    val selected = ArrayList<MediaType>()
    var mediaTypes = ArrayList<MediaType>()

    lateinit var recyclerView: RecyclerView
    lateinit var recyclerAdapter: EnumAdapter
    lateinit var layoutManager: LinearLayoutManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.dialog_media)

        Logger2.debug(tag, "onCreate")

        // try to make this dialog background transparent
        try {
            // Replacing the default window background lets the layout's own shape show; if this
            // throws, the trace is printed and the dialog keeps its default frame.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        mediaTypes = ArrayList<MediaType>()
        // Null when drModule is null or the lookup returns null; the list then stays empty, so the
        // dialog shows no rows but its buttons are still wired.
        val metadata: DiaryMetadataDTO? = activity.drModule?.getPatientMetadata(patient!!.patientId)
        if (metadata == null) {
            Logger2.warn(tag, "loadData: WARN! missing configuration")
        } else {
            // A kind is offered only when its count is present and above zero, in the fixed order
            // PICTURE, AUDIO, FILE; e.g. images=2, audio=0, pdf=null gives [PICTURE]. media must
            // be non-null here or !! throws.
            metadata.media!!.images?.let { images: Int ->
                if (images > 0) mediaTypes.add(MediaType.PICTURE)
            }
            metadata.media!!.audio?.let { audio: Int ->
                if (audio > 0) mediaTypes.add(MediaType.AUDIO)
            }
            metadata.media!!.pdf?.let { pdf: Int ->
                if (pdf > 0) mediaTypes.add(MediaType.FILE)
            }
        }

        recyclerView = findViewById(R.id.recycler)

        recyclerAdapter = EnumAdapter(mediaTypes, selected)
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
            button.setOnClickListener(ReasonSelectionClickListener(this, 0))
        }

        findViewById<AppCompatImageView>(R.id.confirmButton).let { button ->
            button.setOnClickListener(ReasonSelectionClickListener(this, 1))
        }

        findViewById<AppCompatImageView>(R.id.unselectAllButton).let { button ->
            button.setOnClickListener(ReasonSelectionClickListener(this, 2))
        }
    } // onCreate()

} // class DiaryMediaDialog
