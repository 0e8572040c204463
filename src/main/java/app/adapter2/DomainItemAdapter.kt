/*
 * Shows a list of TransferQueue entries in a RecyclerView as either title rows or detail rows.
 * getItemViewType picks the row kind from the wrapped item, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. Detail rows colour the header and status icon by
 * transfer state, fill the patient text either inline or through domainBinder, and show a count of
 * completed or failed transfers. context must be assigned before the first bind; emptyState,
 * clickListener and domainBinder are read on every bind, so changes to them apply to rows bound
 * after they change.
 */
package app.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TaggedClickListener
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import app.ui.dispatch.TaskDispatcher
import app.cynelio.domain.EventDispatcher
import recycler.BaseRecyclerAdapter
import settings.quareriaSettings
import app.transfer.TransferQueue
import utils.ToastUtils

class DomainItemAdapter(
    data: ArrayList<TransferQueue>
) : BaseRecyclerAdapter() {

    /**
     * Read on every detail bind; using it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Only checked for null here: when non-null, each bound detail row's actions view gets a
     * TaggedClickListener carrying this adapter and the row's patient.
     */
    var clickListener: EventDispatcher? = null
    /**
     * When non-null, it fills the three patient text views through bindPatientView and the inline
     * name, sex, age and birth-date formatting is skipped.
     */
    var domainBinder: TaskDispatcher? = null

    /** While set, details are still being fetched and rows show a placeholder. */
    var emptyState = false
    /**
     * Holds the constructor list itself rather than a copy, so changes the caller makes to that
     * list are what getItemCount and binding see.
     */
    val items: ArrayList<TransferQueue> = data

    override fun getItemCount() = items.size

    /**
     * Returns 1 for a SimpleDomainItem and 0 for any other item; onCreateViewHolder relies on
     * exactly these values to choose the layout.
     */
    override fun getItemViewType(position: Int): Int {

        val type = when (items[position].item) {

            is SimpleDomainItem -> {
                1
            }

            else -> 0
        }

        return type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {

        val vh = holder as ItemViewHolder

        val domainItem = items[i]

        // A TitleHolder is created only for view type 1, so the item here is a SimpleDomainItem
        // and the cast on the next line holds.
        if (vh is TitleHolder) {

            val title = (domainItem.item as SimpleDomainItem).key
            vh.label.text = title

            // Title rows need no further binding, so the detail logic below is skipped.
            return
        }
        else if (vh is DetailHolder) {

            val detailHolder = vh as DetailHolder
            val patient = domainItem.item.patient
            // These visibilities are reset on every bind because a recycled holder keeps whatever
            // the previous row set.
            detailHolder.divider.visibility = View.VISIBLE
            detailHolder.actionsView.visibility = View.VISIBLE
            detailHolder.footerView.visibility = View.GONE
            val completed = domainItem.hasCompleted()
            val arrowIcon: ImageView = detailHolder.arrowIcon
            val headerView: View = detailHolder.headerView
            val imageView: ImageView = detailHolder.statusIcon

            // State precedence is completed, then failed, then running, then default; a queue that
            // both completed and failed is coloured as completed. Only completed rows get the up
            // arrow.
            if (completed) {

                imageView.setColorFilter(ContextCompat.getColor(context, R.color.transfer_completed))

                headerView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.transfer_completed
                    )
                )

                arrowIcon.setImageResource(R.drawable.ic_arrow_up)
            }
            else {

                if (domainItem.hasFailed()) {

                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.transfer_failed))

                    headerView.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.transfer_failed
                        )
                    )
                }
                else if (domainItem.runningTransfers.isNotEmpty()) {

                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.transfer_running))

                    headerView.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.transfer_running
                        )
                    )
                }
                else {

                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.transfer_default))

                    headerView.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.transfer_default
                        )
                    )
                }

                arrowIcon.setImageResource(R.drawable.ic_arrow_forward_black_24dp)
            }

            // The listener is tagged 8 and carries the patient, so the receiver can tell which
            // row's actions were tapped.
            if (clickListener != null) {
                patient.also {
                    detailHolder.actionsView.let { view ->
                        view.setOnClickListener(
                            TaggedClickListener(
                                8,
                                this,
                                it
                            )
                        )
                    }
                }
            }

            // The bed name is set even while emptyState hides the other details.
            detailHolder.subtitleText.text = domainItem.item.getBedName()
            detailHolder.apply {

                val hideDetails = emptyState

                val amountText: TextView = this.amountText
                val timeText: TextView = this.timeText
                val dateText: TextView = this.dateText

                // In placeholder mode dateText shows the fetching message and the other two fields
                // are blanked.
                if (hideDetails) {
                    dateText.text = context.getString(R.string.patient_recovery_fetching)
                    timeText.text = ""
                    amountText.text = ""
                    menuIcon.visibility = View.GONE
                }
                else {
                    // Inline path: name in dateText, the sex/age/birth-date line in timeText and
                    // the record number in amountText.
                    if (domainBinder == null) {

                        dateText.text = patient.getFullName()

                        var subtitle = ""

                        // Male, female and indeterminate map to abbreviations; any other value is
                        // inserted into the template as the raw sex.
                        if (patient.hasSex()) {

                            if (patient.isMale) {
                                subtitle = String.format(context.getString(R.string.patient_sex_abbreviated_template), context.getString(R.string.sex_male_abbreviated))
                            }
                            else if (patient.isFemale) {
                                subtitle = String.format(context.getString(R.string.patient_sex_abbreviated_template), context.getString(R.string.sex_female_abbreviated))
                            }
                            else if (patient.isIndeterminateSex) {
                                subtitle = String.format(context.getString(R.string.patient_sex_abbreviated_template), context.getString(R.string.sex_other_abbreviated))
                            }
                            else {
                                subtitle = String.format(context.getString(R.string.patient_sex_abbreviated_template), patient.sex)
                            }
                        }

                        // An age of exactly two words is shown with its first word in bold
                        if (patient.age.isNotEmpty()) {

                            if (subtitle.isNotEmpty()) {
                                // The bold comma is added only when a sex part precedes the age.
                                subtitle += "<b>,</b> "
                            }

                            // Splits on single spaces and drops trailing empty pieces; for example
                            // "45 years" gives ["45", "years"] and renders as "<b>45</b> years",
                            // while a single word takes the template branch.
                            val values = patient.age.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                            if (values.size == 2) {
                                subtitle += "<b>" + values[0] + "</b> " + values[1]
                            }
                            else {
                                subtitle += String.format(context.getString(R.string.patient_sex_abbreviated_template), patient.age)
                            }
                        }

                        if (patient.formattedBirthDate.isNotEmpty()) {

                            if (subtitle.isNotEmpty()) {
                                subtitle += " "
                            }

                            // Appends the lowercased born caption and the formatted date in
                            // parentheses, separated from earlier parts by a space.
                            subtitle += String.format("(%s %s)", context.getString(R.string.born).lowercase(), patient.formattedBirthDate)
                        }

                        // The subtitle can contain <b> markup, so it goes through
                        // ToastUtils.setHtml instead of plain text assignment.
                        ToastUtils.setHtml(timeText, subtitle)

                        // Fills the patient_mean template with the abbreviated record-number
                        // caption and the patient's codeText.
                        ToastUtils.setHtml(
                            amountText,
                            String.format(
                                context.getString(R.string.patient_mean),
                                context.getString(R.string.caption_medical_record_number_abbreviated),
                                patient.codeText
                            )
                        )
                    }
                    else {

                        domainBinder?.bindPatientView(
                            context, patient,
                            dateText, timeText, amountText
                        )
                    }
                }
            }

            detailHolder.apply {

                val completed = domainItem.hasCompleted()

                val shouldShowFooter = completed || domainItem.hasFailed()

                // The content block appears only when the queue has completed or failed.
                if (!shouldShowFooter) {
                    content.visibility = View.GONE
                }
                else {

                    content.visibility = View.VISIBLE

                    // Shows failures only when the queue failed without completing; for example 3
                    // completed and 1 failed gives "3" with the done icon.
                    val isExceptionsList = domainItem.hasFailed() && !domainItem.hasCompleted()

                    val size = if (isExceptionsList) {
                        domainItem.failedTransfers.size
                    }
                    else {
                        domainItem.completedTransfers.size
                    }

                    val taskExecutions = size.toString()

                    titleText.text = taskExecutions

                    if (isExceptionsList) {
                        chevron.setImageResource(R.drawable.ic_error)
                    }
                    else {
                        chevron.setImageResource(R.drawable.ic_done_all_24px)
                    }

                }

                // Applied after the placeholder branch, so the menu icon shows only for a patient
                // with a phone and never in placeholder mode.
                if (patient.hasPhone() && !emptyState) {
                    menuIcon.visibility = View.VISIBLE
                }
                else {
                    menuIcon.visibility = View.GONE
                }

            }

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder

        // The int parameter is the view type from getItemViewType.
        val type = i

        if (type == 1) {
            val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_item2_type1, viewGroup, false)
            holder = TitleHolder(view)
        }
        else {

            // The detail layout is chosen from the settings flag when a holder is created, so rows
            // already created keep their layout until new holders are inflated.
            val layout = if (viewGroup.context.quareriaSettings.duhTheme) {
                R.layout.view_item2_type2a
            }
            else {
                R.layout.view_item2_type2
            }

            val view: View = LayoutInflater.from(viewGroup.context).inflate(layout, viewGroup, false)
            holder = DetailHolder(view)
        }

        return holder
    }
}
