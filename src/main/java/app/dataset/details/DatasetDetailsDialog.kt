/*
 * Displays one patient dataset in a dialog. onCreate filters the dataset's items into a list for a
 * RecyclerView adapter and asks the owning activity to load media for audio, image and OCR items
 * that have no options yet. It also fills a header with the dataset name, the rule and placeholder
 * lines or a recorded-at time, and a score panel. The views, adapter and player are created in
 * onCreate, so the lateinit fields can be used only after the dialog has been created, and
 * stopAudioForItem relies on this. The adapter calls back through mediaListener, and dismiss stops
 * the media player before the window closes.
 */
package app.dataset.details

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.callbacks3.UiCallback
import app.collections.ViewUtils
import app.common.Bed as TaskHandler
import app.form.ui.MediaDetailsViewHolder
import app.form.ui.DatasetDetailsAdapter
import app.listeners2.CallbackDispatcher
import types.DatasetType
import types.MediaType
import app.model4.ChoiceOption
import app.model4.DisplayElement
import app.model4.ScheduleEntry
import core.DomainItemContainer
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import vitals.VitalsDateFormats
import java.text.NumberFormat
import java.util.Locale

class DatasetDetailsDialog(
    val patient: DomainItemContainer,
    @JvmField val activity: VTActivity,
    @JvmField val encounter: ScheduleEntry?,
    val dataset: DisplayElement) : Dialog(activity) {

    /**
     * Assigned in onCreate. stopAudioForItem reads this field and detailsAdapter, so calling it
     * before the dialog is created throws UninitializedPropertyAccessException.
     */
    lateinit var datasetRecyclerView: RecyclerView
    lateinit var detailsAdapter: DatasetDetailsAdapter
    lateinit var layoutManager : LinearLayoutManager

    lateinit var buttonCancel : View
    lateinit var txViewDatasetName : TextView

    lateinit var viewScoreInfoContainer : View
    lateinit var viewScoreInfoContainerDivider : View
    lateinit var viewScoreColor : View
    lateinit var txViewScoreResult : TextView
    lateinit var txViewScoreDescription : TextView

    /**
     * Unlike the other views these are nullable, and every use goes through a null check, so the
     * layout can leave out txViewInfo and viewAction.
     */
    var txViewInfo : TextView? = null
    var viewAction : View? = null

    /**
     * Created near the end of onCreate, then stopped and set back to null in dismiss.
     */
    var mediaPlayer : TaskHandler? = null

    /**
     * Holds the default locale until onCreate replaces it, and is used only to format the score
     * value.
     */
    var locale : Locale = Locale.getDefault()

    /**
     * Holds the filtered items given to detailsAdapter, and is filled once in onCreate.
     */
    val items = ArrayList<ChoiceOption>()

    /**
     * Given to the adapter as its callback in onCreate, so the adapter reports back to this
     * dialog.
     */
    val mediaListener = CallbackDispatcher(12, this)

    init {
        // Back closes the dialog, as its close control does.
        setCancelable(true)
        setOwnerActivity(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects a window feature requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_dataset_details)

        txViewDatasetName = findViewById(R.id.txViewDatasetName)
        // The close icon is not offered, and buttonCancel gets its listener further down.
        findViewById<AppCompatImageView>(R.id.ivClose).visibility = View.GONE
        viewScoreInfoContainer =  findViewById<View>(R.id.viewScoreInfoContainer)
        viewScoreInfoContainerDivider =  findViewById<View>(R.id.viewScoreInfoContainerDivider)
        viewScoreColor =  findViewById<View>(R.id.viewScoreColor)
        txViewScoreResult =  findViewById(R.id.txViewScoreResult)
        txViewScoreDescription =  findViewById(R.id.txViewScoreDescription)

        datasetRecyclerView =  findViewById(R.id.recyclerView)
        buttonCancel =  findViewById<View>(R.id.buttonCancel)
        viewAction =  findViewById<View>(R.id.viewAction)
        txViewInfo = findViewById(R.id.txViewInfo)
        // On API 24 and later the first locale in the app configuration's list is used. Earlier
        // versions fall back to the JVM default.
        locale = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = activity.applicationContext.resources.configuration.locales
            com.ralvenex.myco.ptt.FormatHelper.getFirstLocale(locales)
        }
        else {
            Locale.getDefault()
        }

        val preview = mutableListOf<ChoiceOption>()
        // Order is kept. An OCR image is kept only when it has a value. A grouped item is kept
        // only when the item whose id equals its group exists and has the same icon as its
        // maximum. Every other item is kept. Null items give an empty list.
        (this.dataset.items as List<ChoiceOption>?)?.forEach { p1 ->
            if(p1.type == MediaType.OCR_IMAGE) {
                if(!p1.value.isNullOrEmpty()) {
                    preview.add(p1)
                }
            }
            else if(!p1.group.isNullOrEmpty()) {
                try {
                    // first throws NoSuchElementException when no item has this id. The empty
                    // catch then drops the grouped item instead of aborting onCreate. The whole
                    // list is scanned again for each grouped item.
                    val head = (this.dataset.items as List<ChoiceOption>?)?.first { p2 -> p2.id == p1.group }
                    // keep grouped items only when the group head carries the matching icon
                    if (head != null && head.icon == p1.maximum) {
                        preview.add(p1)
                    }
                }
                catch (ex : Exception) {
                    // ignore when unable to find...
                }
            }
            else {
                preview.add(p1)
            }
        }

        items.addAll(preview)

        detailsAdapter =  DatasetDetailsAdapter(items, activity)
        detailsAdapter.callback = mediaListener

        // request medias not loaded yet
        val mediaItems = ArrayList(items.filter { c -> c.type == MediaType.AUDIO || c.type == MediaType.IMAGE || c.type == MediaType.OCR_IMAGE })
        if(mediaItems.isNotEmpty()) {
            mediaItems.forEach { c ->
                if(c.options.size == 0) {
                    // Each audio, image or OCR item with an empty options list sends its own
                    // request, keyed by patient id, dataset title and item id. A null title or id
                    // is passed as an empty string. Items that already have options are not
                    // requested.
                    this.activity.requestActualDatasetMedias(patient.patientId, dataset.title ?: "", c.id ?: "")
                }
            }
        }

        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        datasetRecyclerView.layoutManager = layoutManager

        ViewUtils.setupRecyclerView(datasetRecyclerView)
        // This call comes after ViewUtils.setupRecyclerView, so the value set here is the one in
        // effect for the fixed-size flag.
        datasetRecyclerView.setHasFixedSize(false)

        datasetRecyclerView.adapter = detailsAdapter

        buttonCancel.setOnClickListener(DialogClickListener(this, 0))

        mediaPlayer = TaskHandler(UiCallback(14, this))

        // The tooltip wins over the description, and if both are null the name is shown empty.
        val txtInfo = dataset.tooltip ?: dataset.description ?: ""
        txViewDatasetName.text = txtInfo

        // The action control appears only when the encounter exists and its note is non-empty. A
        // null encounter or note hides it. Any earlier listener is cleared before the new one is
        // set.
        if(encounter?.note?.isNotEmpty() == true) {
            viewAction?.visibility = View.VISIBLE
            viewAction?.setOnClickListener(null)
            viewAction?.setOnClickListener(DialogClickListener(this, 1))
        }
        else {
            viewAction?.visibility = View.GONE
        }

        var strRuleRead = ""
        if( dataset.leftBorder != null && dataset.leftBorder?.hasAnyData() == true) {
            val borderVersion = dataset.leftBorder?.version ?: ""
            val borderName = dataset.leftBorder?.name ?: ""
            val fileLabel = formatName(borderVersion, borderName, dataset.leftBorder?.size ?: "")
            // Built only when leftBorder exists and hasAnyData is true. The format receives the
            // label from formatName and the date parsed from md5, whose millisecond time is turned
            // into whole seconds for formatDateTime; for example, 1500 ms becomes 1.
            strRuleRead = String.format(ContextCompat.getString(context, R.string.descr_content_rule_read), fileLabel, DateUtils2.formatDateTime(activity, ToastUtils.parseDate(dataset.leftBorder?.md5!!).time / 1000))
        }

        var strRuleWcr = ""
        if( dataset.rightBorder != null && dataset.rightBorder?.hasAnyData() == true) {
            val borderVersion = dataset.rightBorder?.version ?: ""
            val borderName = dataset.rightBorder?.name ?: ""
            val fileLabel = formatName(borderVersion, borderName, dataset.rightBorder?.size ?: "")
            // Same steps as the read line, using rightBorder and the wcr string.
            strRuleWcr = String.format(ContextCompat.getString(context, R.string.descr_content_rule_wcr), fileLabel, DateUtils2.formatDateTime(activity, ToastUtils.parseDate(dataset.rightBorder?.md5!!).time / 1000))
        }

        var strContentRule = ""
        if( dataset.topBorder != null && dataset.topBorder?.hasAnyData() == true) {
            val borderVersion = dataset.topBorder?.version ?: ""
            val borderName = dataset.topBorder?.name ?: ""
            val fileLabel = formatName(borderVersion, borderName, dataset.topBorder?.size ?: "")
            // Same steps again, using topBorder and the content-rule string.
            strContentRule = String.format(ContextCompat.getString(context, R.string.descr_content_rule), fileLabel, DateUtils2.formatDateTime(activity, ToastUtils.parseDate(dataset.topBorder?.md5!!).time / 1000))
        }

        var strPlaceolder = ""
        // enabled must be exactly true, so false or null leaves this line empty. A null
        // placeholder still produces the line, with an empty value.
        if( dataset.enabled == true) {
            if( dataset.placeholder != null) {
                strPlaceolder = String.format(ContextCompat.getString(context, R.string.descr_content_placeholder), dataset.placeholder)
            }
            else {
                strPlaceolder = String.format(ContextCompat.getString(context, R.string.descr_content_placeholder), "")
            }
        }

        if (txViewInfo != null) {
            txViewInfo?.visibility = View.VISIBLE

            // Non-empty lines are joined with newlines in the order read, wcr, content rule,
            // placeholder. For example, if only rightBorder and the placeholder are set, the view
            // shows two lines.
            txViewInfo?.text = listOf(strRuleRead, strRuleWcr, strContentRule, strPlaceolder).filter { p -> p.isNotEmpty() }.joinToString(separator = "\n")
            // When none of the four lines was built, the subtitle is parsed as a date and shown as
            // a recorded-at time. If there is no subtitle, the info view is hidden.
            if(txViewInfo?.text.isNullOrBlank()) {
                // show timestamp
                dataset.subtitle?.let {
                    val recordedAt = DateUtils2.formatDateTime(activity, ToastUtils.parseDate(it).time / 1000)
                    txViewInfo?.visibility = View.VISIBLE
                    txViewInfo?.let { tv ->
                        ViewUtils.setFormattedText(arrayOf(recordedAt), 1, activity.getString(R.string.descr_content_recorded_at) , tv)
                    }
                } ?: run {
                    txViewInfo?.visibility = View.GONE
                }
            }

            // Lets text longer than the view scroll inside it.
            txViewInfo?.movementMethod = ScrollingMovementMethod()
        }

        // Only SCORE datasets show the score panel. For any other type the panel is hidden and its
        // texts are cleared.
        if(dataset.icon == DatasetType.SCORE) {
            viewScoreInfoContainer.visibility = View.VISIBLE
            viewScoreInfoContainerDivider.visibility = View.VISIBLE
            viewScoreColor.visibility = View.VISIBLE
            try {
                // mutate gives this view its own copy of the background drawable, so setColor does
                // not recolor other views that share the resource. parseColor throws on a string
                // it cannot read, and the catch logs the color instead of failing onCreate.
                val bgShape = viewScoreColor.background as GradientDrawable?
                bgShape?.mutate()
                if(dataset.color.isNotEmpty() && bgShape != null) {
                    bgShape.setColor(Color.parseColor(dataset.color))
                }
            }
            catch (e: Exception) {
                ViewUtils.logError("Unknown Color: ", dataset.color, "i")
            }

            val weight = dataset.weight
            val numberFormat = NumberFormat.getInstance(locale)
            // With grouping off, a German locale shows 1234.5 as 1234,5 rather than 1.234,5, while
            // the decimal separator still follows the locale.
            numberFormat.isGroupingUsed = false

            // If formatting fails, the score shows as empty text instead of the error ending
            // onCreate.
            val formattedValue = try {
                numberFormat.format(weight)
            }
            catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            txViewScoreResult.text = formattedValue
            txViewScoreDescription.text = dataset.text ?: ""
        }
        else {
            viewScoreInfoContainer.visibility = View.GONE
            viewScoreInfoContainerDivider.visibility = View.GONE
            viewScoreColor.visibility = View.GONE
            txViewScoreResult.text = ""
            txViewScoreDescription.text = ""
        }

        // set transparent background
        try {
            this.window?.setBackgroundDrawable(ColorDrawable(0))
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the file label from three parts. If version and name are both empty, only the size is
     * shown in parentheses, for example "(12 KB)". If both are present, the revision format gets
     * version, name and size. Otherwise the filename format gets whichever of name or version is
     * non-empty, plus the size.
     */
    fun formatName(version: String, name: String, size: String) = if(version.isEmpty() && name.isEmpty()) {
        "($size)"
    }
    else if(version.isNotEmpty() && name.isNotEmpty()) {
        String.format(ContextCompat.getString(context, R.string.descr_content_revision_filename), version, name, size)
    }
    else if(version.isEmpty()) {
        String.format(ContextCompat.getString(context, R.string.descr_content_filename), name, size)
    }
    else {
        String.format(ContextCompat.getString(context, R.string.descr_content_filename), version, size)
    }

    override fun dismiss() {
        // The player is stopped and cleared before the window goes away. A failure here is logged
        // and super.dismiss still runs, so a player error does not keep the dialog open.
        try {
            this.mediaPlayer?.stopPlayer()
            this.mediaPlayer = null
        }
        catch (e: Exception) {
            androidx.savedstate.SavedStateHelpers.logInfo("dismiss::ERR: %s", 1, "f", arrayOf<Any?>(e.message))
        }

        super.dismiss()
    }

    companion object {
        /**
         * Used as the lower bound for the adapter position and the child index in
         * stopAudioForItem.
         */
        const val NO_FLAG = 0

        /**
         * Finds the row for itemId in the adapter, then calls showPlayState on each MediaItemView
         * child of that row whose media remote id equals mediaId. Nothing changes when the
         * position is negative, the row has no bound view holder, or the holder is not a
         * MediaDetailsViewHolder, and each of these cases is logged.
         */
        fun stopAudioForItem(dialog: DatasetDetailsDialog, itemId: String, mediaId: String) {
            androidx.savedstate.SavedStateHelpers.logInfo("updateAudioStopPlay: updateAudioStopPlay for itemId: %s, mediaId: %s", 2, "f", arrayOf<Any?>(itemId, mediaId))
            val pos = dialog.detailsAdapter.findItemPosition(itemId)
            if(pos >= NO_FLAG) {
                // findViewHolderForAdapterPosition returns null when the row is not currently laid
                // out, for example when it is scrolled off screen.
                val holder = dialog.datasetRecyclerView.findViewHolderForAdapterPosition(pos)
                // update view with corresponding mediaId
                if( holder != null) {
                    if(holder is MediaDetailsViewHolder) {
                        // iterate Views
                        val mediaView = holder.mediaView
                        var cnt = mediaView.childCount
                        var idx = NO_FLAG
                        // Every child is checked, so several views with the same remote id all
                        // change.
                        while(idx >= NO_FLAG && idx <= cnt) {
                            val view = mediaView.getChildAt(idx)
                            if(view is MediaItemView) {
                                view.media?.getRemoteId()?.let { mId ->
                                    if(mId == mediaId) {
                                        view.showPlayState()
                                    }
                                }
                            }
                            idx++
                        }
                    }
                    else {
                        Logger2.verbose("f", "updateAudioStopPlay::WARN: holder is not audio view")
                    }
                }
                else {
                    Logger2.verbose("f", "updateAudioStopPlay::WARN: view as been recycled")
                }
            }
            else {
                Logger2.verbose("f", "updateAudioStopPlay::WARN: adapter position not found")
            }
        }
    }
}
