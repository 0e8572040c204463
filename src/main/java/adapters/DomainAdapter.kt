/*
 * Binds a mixed list of AlarmListItem rows to a RecyclerView. Rows whose item is a
 * SimpleDomainItem become separator rows that show its key, and every other row becomes a patient
 * row. onBindViewHolder fills a patient row from the item's patient, either with its own
 * formatting or through the optional filter, then inflates up to maxVisible indication views into
 * the row's container. getItemViewType and onCreateViewHolder must agree that type 1 means
 * separator, so that each bind receives the matching holder class. Callers must set context before
 * rows with indications are bound, and must set compactMode before holders are created.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.dispatch.TaskDispatcher
import app.ui.util2.DateUtils2

import androidx.savedstate.SavedStateHelpers

import app.util.ToastUtils

import sorting.Sorting

import app.alarm.AlarmListItem

import core.SimpleDomainItem

import recycler.BaseRecyclerAdapter

class DomainAdapter(data: ArrayList<AlarmListItem>) : BaseRecyclerAdapter() {


    /**
     * Used only to inflate indication views; because it is lateinit, binding a patient row that
     * has indications and a container throws if it was never set.
     */
    lateinit var context: Context

    /**
     * Refers to the caller's list rather than a copy, so each bind reads whatever the caller has
     * put there.
     */
    val items = data

    /**
     * When non-null, each bound patient row gets a DomainClickListener on its action row; when
     * null, no listener is attached during the bind.
     */
    var callback: EventDispatcher? = null

    /**
     * When non-null, it fills the age, born and nationality texts itself through bindPatientView
     * instead of the local formatting; placeholder mode still takes precedence over it.
     */
    var filter: TaskDispatcher? = null

    /**
     * Read only in onCreateViewHolder, so changing it affects newly created holders, while holders
     * already created keep the layout they were inflated with.
     */
    var compactMode = false

    /** While set, rows hide the patient details behind a fixed text. */
    var placeholderMode = false

    // -1 shows all indications
    val maxVisible = 5


    override fun getItemCount(): Int = items.size

    /**
     * Separators are type 1 and everything else is type 0; onCreateViewHolder relies on this split
     * to choose the holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].item is SimpleDomainItem) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws ClassCastException for any holder that is not a ListItemViewHolder.
        holder as ListItemViewHolder
        val item = items[position]
        if (holder is DomainSeparatorHolder) {
            // Only type 1 rows are built as DomainSeparatorHolder, so this cast to
            // SimpleDomainItem matches the check in getItemViewType.
            holder.separatorText.text = (item.item as SimpleDomainItem).key
        } else if (holder is DomainItemHolder) {
            val patient = item.item.patient
            val holder2 = holder as DomainItemHolder

            // Holders are recycled, so every view a previous bind may have changed is reset first:
            // the row and action row are shown, the more text is hidden and old indication views
            // are removed.
            holder2.rowView.visibility = View.VISIBLE
            holder2.actionRow.visibility = View.VISIBLE

            val moreText = holder2.moreText
            moreText?.visibility = View.INVISIBLE

            val indicationContainer = holder2.indicationContainer
            indicationContainer?.removeAllViews()



            if (this.callback != null) {
                holder2.actionRow.setOnClickListener(
                    DomainClickListener(
                        15,
                        this,
                        patient
                    )
                )
            }


            val bedName = item.item.bedName

            holder2.nameText.text = bedName


            val ageText = holder2.ageText
            val context = ageText.context
            val placeholderMode = placeholderMode


            val nationalityText = holder2.nationalityText
            val bornText = holder2.bornText
            val flagIcon = holder2.flagIcon

            // Placeholder mode puts a fixed string in the age view, blanks the born and
            // nationality texts and hides the flag, skipping both the filter and the local
            // formatting.
            if (placeholderMode) {
                ageText.text = context.getString(2131951658)
                bornText.text = ""
                nationalityText.text = ""
                flagIcon.visibility = View.GONE
            } else {
                val dispatcherFilter = filter
                if (dispatcherFilter == null) {
                    ageText.text = patient.fullName


                    // Builds the sex part from one shared format resource: a known sex uses its
                    // own label, any other value is inserted raw, and a patient with no recorded
                    // sex gives an empty string.
                    val patientGender = if (!patient.hasSex()) {
                        ""
                    } else {
                        when {
                            patient.isMale -> {
                                String.format(context.getString(2131952499), context.getString(2131952504))
                            }
                            patient.isFemale -> {
                                String.format(context.getString(2131952499), context.getString(2131952502))
                            }
                            patient.isIndeterminateSex -> {
                                String.format(context.getString(2131952499), context.getString(2131952503))
                            }
                            else -> {
                                String.format(context.getString(2131952499), patient.sex)
                            }
                        }
                    }

                    var gender = patientGender

                    // The age is appended after a bold comma when a sex part exists; for example,
                    // sex part S with age "42 years" becomes S<b>,</b> <b>42</b> years.
                    if (patient.age.isNotEmpty()) {

                        if (gender.isNotEmpty()) {
                            gender += "<b>,</b> "
                        }


                        val input = patient.age
                        val delimiter = " "
                        val ageBreakdown: MutableList<kotlin.String> = input.split(delimiter).toMutableList()

                        // only trailing empty parts are dropped
                        val filteredAgeBreakdown = ageBreakdown.dropLastWhile { it.isEmpty() }


                        // Exactly two parts put the number in bold. "42 years " still counts as
                        // two once the trailing empty part is dropped, while "42" or "1 year 3
                        // months" fall back to the format resource with the whole age.
                        if (filteredAgeBreakdown.size == 2) {
                            gender += "<b>${filteredAgeBreakdown[0]}</b> ${filteredAgeBreakdown[1]}"
                        } else {
                            gender += String.format(context.getString(2131952499), patient.age)
                        }


                    }

                    val frmtBirthDate = patient.formattedBirthDate

                    // The birth date is added in parentheses with its label lowercased, after a
                    // space when earlier text exists; with nothing before it, the text starts
                    // directly with the parenthesis.
                    if (frmtBirthDate.isNotEmpty()) {

                        if (gender.isNotEmpty()) {
                            gender += " "
                        }

                        gender += String.format(
                            "(%s %s)",
                            context.getString(2131952542).lowercase(),
                            patient.formattedBirthDate
                        )

                    }


                    // The assembled text, which may hold <b> tags, is set through
                    // ToastUtils.setHtml, and the nationality text below goes the same way.
                    ToastUtils.setHtml(bornText, gender)

                    val allowedFormat = context.getString(2131952498)

                    // The nationality text is a two-argument format of a fixed label followed by
                    // the patient's codeText.
                    val nationality = String.format(
                        allowedFormat,
                        context.getString(2131952543),
                        patient.codeText
                    )

                    ToastUtils.setHtml(nationalityText, nationality)


                } else {
                    dispatcherFilter.bindPatientView(context, patient, ageText, bornText, nationalityText)
                }
            }


            // The count row is shown, with the item's own countText, only when the item reports at
            // least one alarm; otherwise it is hidden so a recycled row does not keep an old
            // count.
            val indicationCount = item.getAlarmCount()
            val countRow = holder2.countRow

            if(indicationCount > 0) {
                countRow?.visibility = View.VISIBLE

                val countText = holder2.countText
                countText?.text = item.countText

            } else {
                countRow?.visibility = View.GONE
            }


            // This runs after the placeholder branch, so the flag icon follows hasPhone() only
            // outside placeholder mode.
            if (!placeholderMode && patient.hasPhone()) {
                flagIcon.visibility = View.VISIBLE
            } else {
                flagIcon.visibility = View.GONE
            }


            // All section views start hidden on each bind, and the checks below turn back on only
            // those this row needs.
            val sectionRowA = holder2.sectionRowA
            sectionRowA?.visibility = View.GONE

            val sectionText = holder2.sectionText
            sectionText?.visibility = View.GONE

            val sectionRowB = holder2.sectionRowB
            sectionRowB?.visibility = View.GONE

            val sectionRowC = holder2.sectionRowC
            sectionRowC?.visibility = View.GONE

            var hasActive = false


            val indications = item.indications


            // Once an active indication is found, the loop stops testing; an empty list leaves
            // hasActive false.
            if (indications.size != 0) {
                for (indication in indications) if (!hasActive) {
                    if (indication.active) {
                        hasActive = true
                    }
                }
            }


            // Any active indication reveals the section text and rows B and C; row A depends only
            // on there being indications, and is handled below.
            if (hasActive) {
                sectionText?.visibility = View.VISIBLE
                sectionRowB?.visibility = View.VISIBLE
                sectionRowC?.visibility = View.VISIBLE
            }


            // When the layout has no indication container, nothing below runs, so the more text
            // and section row A stay hidden.
            indicationContainer?.let { ic ->

                if (indications.size > 0) {

                    sectionRowA?.visibility = View.VISIBLE

                    val all = indications.size

                    // Indications are sorted with Sorting.kindComparator before the cap is
                    // applied, so the rows shown are the first ones in that order.
                    val take = if (this.maxVisible == -1) {
                        indications.sortedWith(Sorting.kindComparator)
                    } else {
                        // cap is the smaller of all and maxVisible. With maxVisible 5, seven
                        // indications show five and set shown, which reveals the more text; three
                        // indications show all three and leave it hidden.
                        val cap = if (all >= this.maxVisible) {
                            this.maxVisible
                        } else {
                            all
                        }

                        indications.sortedWith(Sorting.kindComparator).take(cap)
                    }

                    val shown = take.size < all

                    if (shown) {
                        moreText?.visibility = View.VISIBLE
                    }


                    for (i in take) {

                        // Each indication gets a fresh view, inflated with attachToRoot false so
                        // that ic only supplies layout params; the loop adds the view to the
                        // container at its end.
                        val taskView = LayoutInflater.from(this.context).inflate(
                            2131493226,
                            ic,
                            false
                        )


                        val deleteIndication = taskView.findViewById<View?>(2131297215)
                        val activeIndication = taskView.findViewById<View?>(2131297218)
                        val warningIndication = taskView.findViewById<View?>(2131297217)
                        val alertIndication = taskView.findViewById<View?>(2131297216)

                        val indicationName = taskView.findViewById<TextView?>(2131298007)
                        val indicationStatus = taskView.findViewById<TextView?>(2131298003)
                        val indicationContext = taskView.context


                        // All four status markers are hidden first, then at most one is shown: 1
                        // warning, 2 active, 3 delete, 0 alert. Any other status shows none.
                        deleteIndication?.visibility = View.GONE
                        activeIndication?.visibility = View.GONE
                        warningIndication?.visibility = View.GONE
                        alertIndication?.visibility = View.GONE


                        val status = i.status

                        if (status == 1) {
                            warningIndication?.visibility = View.VISIBLE

                        } else if (status == 2) {
                            activeIndication?.visibility = View.VISIBLE

                        } else if (status == 3) {
                            deleteIndication?.visibility = View.VISIBLE
                        } else if (status == 0) {
                            alertIndication?.visibility = View.VISIBLE
                        }


                        indicationName?.setText(i.path)

                        val ts = i.timestamp

                        // A timestamp of zero or less shows a fixed string instead of a formatted
                        // local date and time.
                        if (ts > 0) {
                            indicationStatus?.text = DateUtils2.formatLocalDateTime(indicationContext, ts)
                        } else {
                            indicationStatus?.text = indicationContext.getString(2131952665)
                        }
                        ic.addView(taskView)
                    }


                }


            }

        }
    }

    /**
     * Type 1 gets the separator layout; any other type gets a DomainItemHolder with the compact or
     * regular layout, chosen by compactMode when the holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != 1) {
            if (this.compactMode) {
                DomainItemHolder(
                    LayoutInflater.from(
                        parent.context
                    ).inflate(2131493207, parent, false)
                )
            } else {
                DomainItemHolder(
                    LayoutInflater.from(
                        parent.context
                    ).inflate(2131493205, parent, false)
                )
            }
        } else {
            DomainSeparatorHolder(SavedStateHelpers.inflateView(parent, 2131493284, parent, false))
        }
    }
}
