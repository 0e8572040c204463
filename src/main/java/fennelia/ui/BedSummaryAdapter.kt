/*
 * Shows a RecyclerView list of bed summaries, rendering separator items as title rows and all
 * other items as bed detail rows. A full bind goes through bindItem, which sets colours, patient
 * text, icons, backgrounds and panel visibility from the bed's power state and connection. It then
 * fills the row's nested summary-line adapter. Partial binds with a parameters payload or an alarm
 * payload refresh only the summary lines or only the warning icon. The public flags and the
 * formatter are read at bind time, so a change to them shows only in rows bound afterwards.
 */
package fennelia.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorsaza.app.digistatmobile.R
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.backpress.BedSummaryItem
import app.backpress.ItemType
import app.cynelio.domain.DomainClickListener
import device.Bed
import device.PowerState
import app.fennelia.ui.DispatchListener
import app.ui.dispatch.TaskDispatcher
import app.ui.util2.FileUtils
import core.SimpleDomainItem
import java.util.Collections

class BedSummaryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the backing data, and RecyclerView positions index straight into it. Changes to it
     * have to be paired with the matching notify calls.
     */
    val items: ArrayList<BedSummaryItem> = ArrayList()

    var listener: DispatchListener? = null
    /**
     * When this is false, every bind leaves the warning icon hidden.
     */
    var showAlarmIcons = false
    /**
     * Selects the night bed bitmap and, for SHUTDOWN beds, a different text colour.
     */
    var nightMode = false
    var patientNameFormatter: TaskDispatcher? = null
    /**
     * Takes precedence over patientNameFormatter and replaces names with the hidden-info string.
     */
    var hidePatientNames = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // view type 2 gets the title row, every other type the bed row
        return if (viewType == 2) {
            val view = inflater.inflate(R.layout.row_header_view3, parent, false)
            TitleViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.row_detail_view2, parent, false)
            BedDetailViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as AbstractViewHolder, position)
    }

    /**
     * The parameters payload is checked first, so if both payloads arrive together only the
     * summary lines are refreshed. Any other payload, or no payload, falls back to a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val viewHolder = holder as AbstractViewHolder
        if (payloads.isNotEmpty() && payloads.contains("PARAMETERS_UPDATE_PAYLOAD")) {
            if (viewHolder is BedDetailViewHolder) {
                val item = items[position]
                val bed = item.bed
                viewHolder.adapter.state = bed.status.getLevel()
                val summaryItems = item.buildSummaryLines()
                // An empty result is submitted as an immutable empty list; otherwise a new
                // ArrayList copy of the lines is submitted.
                val listToSubmit = if (summaryItems.isEmpty()) {
                    Collections.emptyList()
                } else {
                    ArrayList(summaryItems)
                }
                viewHolder.adapter.submitList(listToSubmit)
                viewHolder.itemList.visibility = if (summaryItems.isNotEmpty()) View.VISIBLE else View.GONE
                // Using INVISIBLE rather than GONE keeps the panel's space when there are no
                // lines, the same as the full bind.
                val actionPanelVisibility = if (summaryItems.isEmpty()) View.INVISIBLE else View.VISIBLE
                viewHolder.actionPanel.visibility = actionPanelVisibility
            }
        } else if (payloads.isNotEmpty() && payloads.contains("ALARM_STATUS_UPDATE_PAYLOAD")) {
            if (viewHolder is BedDetailViewHolder) {
                val item = items[position]
                val bed = item.bed
                // The icon is cleared first so that a recycled row does not keep a warning while
                // showAlarmIcons is off.
                viewHolder.statusIcon.visibility = View.GONE
                if (showAlarmIcons) {
                    updateAlarmIcon(viewHolder, bed)
                }
            }
        } else {
            bindItem(viewHolder, position)
        }
    }

    fun bindItem(holder: AbstractViewHolder, position: Int) {
        val context = holder.itemView.context
        // Title rows show the separator item's key. The cast assumes the item behind a title row
        // is a SimpleDomainItem.
        if (holder is TitleViewHolder) {
            val item = items[position]
            val key = (item.bed.item as SimpleDomainItem).key
            val titleText = holder.titleText
            titleText.text = key
            titleText.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray_secondn))
            return
        }

        val summaryItem = items[position]
        Logger2.verbose("z", "onBindViewHolder: $summaryItem")
        val detailHolder = holder as BedDetailViewHolder
        val bed = summaryItem.bed
        val powerInfo = bed.status
        val powerState = powerInfo.getLevel()
        val handler = listener
        val view = detailHolder.headerPanel
        // The header click is wired only while a listener is set, and the click object receives
        // this adapter and the item.
        if (handler != null) {
            view.setOnClickListener(DomainClickListener(3, this, summaryItem))
        } else {
            Logger2.warn("z", "onBindViewHolder::onClick WARN: no listener attached to the event")
        }

        // Only night mode varies the colour. A SHUTDOWN bed gets text_wheel_picker, and every
        // other case, including every day-mode bed, gets text_wheel_picker_1.
        val textColor = if (nightMode) {
            val isDimmed = powerState == PowerState.SHUTDOWN || powerState == PowerState.BELL
            if (isDimmed) {
                if (powerState == PowerState.SHUTDOWN) {
                    ContextCompat.getColor(context, R.color.text_wheel_picker)
                } else {
                    ContextCompat.getColor(context, R.color.text_wheel_picker_1)
                }
            } else {
                ContextCompat.getColor(context, R.color.text_wheel_picker_1)
            }
        } else {
            val isLinked = powerState == PowerState.LINK
            if (isLinked) {
                ContextCompat.getColor(context, R.color.text_wheel_picker_1)
            } else {
                ContextCompat.getColor(context, R.color.text_wheel_picker_1)
            }
        }

        val titleText = detailHolder.titleText
        var isReordered = true
        titleText.setTextColor(textColor)
        val subtitleText = detailHolder.subtitleText
        subtitleText.setTextColor(textColor)
        val valueText = detailHolder.valueText
        valueText.setTextColor(textColor)
        titleText.text = bed.item.bedName


        // With a patient, the subtitle is the hidden label, then the formatter output, then the
        // raw full name, in that order of precedence. Without a patient, it is the no-patient
        // label, or the unoccupied label for a SHUTDOWN bed.
        if (bed.hasPatient()) {
            if (hidePatientNames) {
                subtitleText.text = context.getText(R.string.patient_info_hidden)
            } else {
                val taskDispatcher = patientNameFormatter
                val patientName = if (taskDispatcher != null) {
                    val patient = bed.item.patient
                    taskDispatcher.formatPatientFullName(patient)
                } else {
                    if (!bed.hasPatient()) {
                        ContextCompat.getString(summaryItem.context, R.string.no_patient_label)
                    } else {
                        bed.item.patient.fullName
                    }
                }
                subtitleText.text = patientName
            }
        } else if (powerState != PowerState.SHUTDOWN) {
            subtitleText.text = context.getText(R.string.no_patient_label)
        } else {
            subtitleText.text = context.getText(R.string.unoccupied_label2)
        }

        val leftIcon = detailHolder.leftIcon
        val iconBitmap: Bitmap = if (nightMode) {
            bed.getNightBedIconBitmap(context)
        } else {
            bed.getBedIconBitmap(context)
        }
        leftIcon.setImageBitmap(iconBitmap)
        view.setBackgroundResource(bed.getBedBackgroundResource())

        // The footer background is chosen by the power state's ordinal. Ordinals 1 to 4 each pick
        // their own drawable; for example, ordinal 2 gives active_rounded_footer_bg. Ordinal 0 or
        // any higher ordinal falls back to active_rounded_footer_bg_1.
        val powerState2 = bed.status.getLevel()
        val backgroundRes = when (powerState2.ordinal) {
            1 -> R.drawable.active_rounded_footer_bg_2
            2 -> R.drawable.active_rounded_footer_bg
            3 -> R.drawable.active_rounded_footer_bg_3
            4 -> R.drawable.active_rounded_footer_bg_4
            else -> R.drawable.active_rounded_footer_bg_1
        }
        val footerPanel = detailHolder.footerPanel
        footerPanel.setBackgroundResource(backgroundRes)

        val isConnected = !bed.disconnected
        val bottomPanel = detailHolder.bottomPanel
        val actionPanel = detailHolder.actionPanel
        // A connected bed shows its time text in bold with a normal-weight subtitle. A
        // disconnected bed swaps the weights and hides the value and both panels. The exception is
        // a LINK bed, which shows the paired label with the panels visible.
        if (isConnected) {
            valueText.visibility = View.VISIBLE
            valueText.text = bed.getTimeText()
            valueText.setTypeface(null, Typeface.BOLD)
            subtitleText.setTypeface(null, Typeface.NORMAL)
            bottomPanel.visibility = View.VISIBLE
            actionPanel.visibility = View.VISIBLE
        } else {
            if (powerState == PowerState.LINK) {
                valueText.visibility = View.VISIBLE
                valueText.text = context.getText(R.string.power_state_paired_label)
                bottomPanel.visibility = View.VISIBLE
                actionPanel.visibility = View.VISIBLE
            } else {
                valueText.visibility = View.GONE
                valueText.text = ContextCompat.getString(context, R.string.unoccupied_label2)
                bottomPanel.visibility = View.GONE
                actionPanel.visibility = View.GONE
            }
            valueText.setTypeface(null, Typeface.NORMAL)
            subtitleText.setTypeface(null, Typeface.BOLD)
        }

        // The right icon shows only for a bed with a flagged device that is also connected. INVISIBLE keeps its
        // space so the row layout does not shift.
        if (bed.getDevicesList().any { it.flagged } && !bed.disconnected) {
            isReordered = true
        } else {
            isReordered = false
        }
        val rightIcon = detailHolder.rightIcon
        if (isReordered) {
            rightIcon.visibility = View.VISIBLE
        } else {
            rightIcon.visibility = View.INVISIBLE
        }

        val statusIcon = detailHolder.statusIcon
        // The icon is reset before updateAlarmIcon so a recycled row loses any stale warning when
        // alarm icons are off.
        statusIcon.visibility = View.GONE
        if (showAlarmIcons) {
            updateAlarmIcon(detailHolder, bed)
        }

        // The extra icon appears, tinted with text_subtitle, only at alert level. It is skipped
        // when the holder has none.
        if (!bed.status.isAlertLevel()) {
            val moreIcon = detailHolder.moreIcon
            if (moreIcon != null) {
                moreIcon.visibility = View.GONE
            }
        } else {
            val moreIcon = detailHolder.moreIcon
            if (moreIcon != null) {
                val accentColor = ContextCompat.getColor(moreIcon.context, R.color.text_subtitle)
                ImageViewCompat.setImageTintList(moreIcon, ColorStateList.valueOf(accentColor))
                moreIcon.visibility = View.VISIBLE
            }
        }

        // This step runs after the connection branch, so its actionPanel setting wins. For
        // example, a disconnected non-LINK bed with summary lines ends with the action panel
        // VISIBLE, and any bed without lines ends with it INVISIBLE.
        val summaryLines = summaryItem.buildSummaryLines()
        val adapter = detailHolder.adapter
        adapter.state = bed.status.getLevel()
        adapter.submitList(ArrayList(summaryLines))
        if (summaryLines.isEmpty()) {
            detailHolder.itemList.visibility = View.GONE
            actionPanel.visibility = View.INVISIBLE
        } else {
            detailHolder.itemList.visibility = View.VISIBLE
            actionPanel.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Rows whose bed item is a SimpleDomainItem are separators; all other rows are bed rows.
     */
    override fun getItemViewType(position: Int): Int {
        val isSimpleItem = items[position].bed.item is SimpleDomainItem
        return if (isSimpleItem) {
            ItemType.TYPE_SEPARATOR.value
        } else {
            ItemType.TYPE_BED.value
        }
    }

    companion object {
        @JvmStatic
        fun updateAlarmIcon(holder: BedDetailViewHolder?, bed: Bed?) {
            if (holder == null) {
                return
            }
            val statusIcon = holder.statusIcon
            if (statusIcon == null || bed == null) {
                return
            }
            if (bed.status.isAlertLevel()) {
                statusIcon.setImageResource(R.drawable.ic_warning)
                statusIcon.visibility = View.VISIBLE
            } else {
                statusIcon.visibility = View.GONE
            }
        }
    }
}
