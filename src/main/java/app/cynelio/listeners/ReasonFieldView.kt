/*
 * A dialog that cannot be cancelled, showing a list of reason strings and an edit field for the
 * reason text. The constructor picks one of two fixed resource sets from the debug flag. onCreate
 * loads the reasons from the owning activity's module and wires the close and send buttons to
 * ReasonButtonListener with modes 0 and 1. It then paints the header, field, icon, separator and
 * label with the chosen resources. Results leave only through callback, which the caller sets
 * before a button is pressed; while it is null, a button only dismisses.
 */
package app.cynelio.listeners

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.StringListAdapter
import app.cynelio.domain.EventDispatcher
import app.collections.ExhaustiveStateException
import app.collections.ViewUtils
import app.dialog.ResultCallback
import app.archive.Logger2
import app.model.NotesType
import app.recording.TextChangeListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity

class ReasonFieldView (val activity: BMActivity, val reasonType: Int, currentText: String, debug: Boolean): Dialog(activity) {
    lateinit var ordersAdapter: StringListAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var ordersView: RecyclerView
    lateinit var viewReasonEditText: EditText
    lateinit var imgSecondButton: AppCompatImageView
    /**
     * Read by ReasonButtonListener at click time; the safe call there skips reporting when this is
     * still null.
     */
    var callback: ResultCallback? = null
    /**
     * Set only in onCreate; reading it before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var originalText: String
    var currentText = ""
    val logTag: String = ReasonFieldView::class.java.simpleName
    /**
     * Built at construction but attached in onCreate after setText, so filling in the initial text
     * does not reach this watcher.
     */
    val textWatcher = TextChangeListener(6, this)
    val headerBackgroundRes: Int
    val iconRes: Int
    val editBackgroundRes: Int
    val colorRes: Int

    /**
     * Only the two resource sets below are possible; each of the four ids is assigned exactly
     * once, as its val requires.
     */
    init {
        if (debug) {
            this.headerBackgroundRes = 2131230869
            this.iconRes = 2131231458
            this.editBackgroundRes = 2131230928
            this.colorRes = 2131099736
        } else {
            if (debug) {
                throw ExhaustiveStateException(0)
            }
            this.headerBackgroundRes = 2131230870
            this.iconRes = 2131231498
            this.editBackgroundRes = 2131230937
            this.colorRes = 2131099741
        }
        // With cancelling off, back press and outside touches do not close the dialog, so only the
        // two buttons end it.
        setCancelable(false)
        setOwnerActivity(activity)
        this.currentText = currentText
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call stays first.
        requestWindowFeature(1)
        setContentView(2131492969)

        Logger2.debug(logTag, String.format("onCreate: reasonType: %d, currentText: {%s}",  reasonType, currentText))

        // A failure here is only printed and the dialog still builds, keeping the default window
        // background.
        try {
            if (getWindow() != null) {
                getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }



        Logger2.verbose(logTag, String.format("loadReasons: typeId: %s",  reasonType))
        val reasonList = ArrayList<String>()


        // The list stays empty unless an owner activity is set (init sets it) and bmModule is
        // non-null. For example, reasonType 5 reads execution notes, while 0 or 7 reads generic
        // notes.
        if(ownerActivity != null) {
            activity.bmModule?.let {
                // reason types 2-3 use scan notes, 4-6 execution notes, the rest generic notes
                val notesType = when(reasonType){
                    2, 3 -> NotesType.BCMAScanNotes
                    4, 5, 6 -> NotesType.BCMAExecutionNotes
                    else -> NotesType.BCMAGenericNotes
                }
                // A missing indicator leaves the list empty, and items that are not Strings are
                // dropped.
                it.indicators[notesType]?.let { n ->
                    reasonList.addAll(n.items.filterIsInstance<String>())
                }
            }
        }

        ordersView = findViewById(R.id.reasonStringRV)

        ordersAdapter = StringListAdapter(reasonList)
        // The dispatcher receives this dialog, so list clicks can reach the edit field and
        // buttons.
        ordersAdapter.clickListener = EventDispatcher(7, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        ordersView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(ordersView)
        ordersView.setHasFixedSize(false)
        ordersView.adapter = ordersAdapter

        // Mode 0 is the cancel path and mode 1 the send path, per ReasonButtonListener.
        findViewById<AppCompatImageView>(R.id.imgReasonCloseButton).setOnClickListener(ReasonButtonListener(this, 0))
        imgSecondButton = findViewById<AppCompatImageView>(R.id.imgSendCaseNetoDialog)
        imgSecondButton.setOnClickListener(ReasonButtonListener(this, 1))

        viewReasonEditText = findViewById<EditText>(R.id.reasonStringET)

        viewReasonEditText.setText(currentText)
        viewReasonEditText.addTextChangedListener(textWatcher)
        // Captured from the field rather than the constructor argument, after the watcher is
        // attached.
        originalText = viewReasonEditText.text.toString()

        // An empty starting text disables send; for example, currentText "" leaves only the close
        // button working at first.
        if(originalText.isEmpty()){
            imgSecondButton.isEnabled = false
        }
        else{
            imgSecondButton.isEnabled = true
        }
        // Each styled view is looked up nullable and skipped when absent from the layout.
        val llHeaderFields = findViewById<View>(R.id.linear_header_fields)
        val resources = context.resources
        if (llHeaderFields != null) {
            llHeaderFields.background = ResourcesCompat.getDrawable(resources, this.headerBackgroundRes, null)
        }

        val reasonStringET = findViewById<View>(R.id.reasonStringET)
        if (reasonStringET != null) {
            reasonStringET.background = ResourcesCompat.getDrawable(resources, this.editBackgroundRes, null)
        }

        val imageView = findViewById<View>(R.id.imageView) as ImageView?
        if (imageView != null) {
            imageView.setImageResource(this.iconRes)
        }

        val imgSeparator = findViewById<View>(R.id.imgSeparator) as ImageView?
        if (imgSeparator != null) {
            // The same colour serves both the separator and the button label.
            imgSeparator.setBackgroundColor(ResourcesCompat.getColor(resources, this.colorRes, null))
        }

        val dmButtonName = findViewById<View>(R.id.dm_button_name) as TextView?
        if (dmButtonName != null) {
            dmButtonName.setTextColor(ResourcesCompat.getColor(resources, this.colorRes, null))
        }

    }

}
