/*
 * Binds a list of SettingsState entries into vitals settings cards. Each bind first clears the old
 * listeners on the recycled VitalCardHolder, then writes the entry's state into the views, then
 * attaches new listeners that carry this adapter, the holder and the entry. Card expansion goes
 * through the static collapseCard and expandCard helpers. Entries with a VARIABLE schedule also
 * show an interval spinner positioned by selectInterval and a duration text written by
 * showDuration. Strings are read through the activity's application context.
 */
package app.form.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.model4.SettingsState
import app.vitals.datasets.DelegatingCallback
import types.TimingType
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import identity.ui.SpinnerItemListener
import recycler.BaseRecyclerAdapter

class VitalsAdapter(
    val items: ArrayList<SettingsState>,
    activity: VTActivity
) : BaseRecyclerAdapter() {
    /**
     * Assigned in the init block at the end of the class; the shown code uses it only for its
     * application context.
     */
    val activity: VTActivity

    var callback: DelegatingCallback? = null
    fun getAppContext(): Context {
        return activity.applicationContext
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cardHolder: VitalCardHolder =
            holder as VitalCardHolder
        val data: SettingsState = items.get(position)
        // Clearing the switch listener before setChecked below keeps the listener left from the
        // row this holder last showed from firing for the new row's value.
        cardHolder.enabledSwitch.setOnCheckedChangeListener(null)
        cardHolder.collapseButton.setOnClickListener(null)
        cardHolder.expandButton.setOnClickListener(null)
        cardHolder.editButton.setOnClickListener(null)
        cardHolder.deleteButton.setOnClickListener(null)
        cardHolder.checkBox.setOnClickListener(null)
        // The header starts visible on every bind; the dirty check below may hide it again.
        cardHolder.header.setVisibility(View.VISIBLE)
        val alertIndicatorVisibility: Int = if (data.hasChanges) View.VISIBLE else View.GONE
        cardHolder.alertIcon.setVisibility(alertIndicatorVisibility)
        // The == true comparison leaves the switch and the checkbox off for a false or null value.
        cardHolder.enabledSwitch.setChecked(data.flag == true)
        cardHolder.checkBox.setChecked(data.originalFlag == true)
        // The name falls back from title to label to the generic vitalSign string.
        var name: String? = data.title
        if (name == null) {
            name = data.label
            if (name == null) {
                name = getAppContext().getString(R.string.vitalSign)
            }
        }
        cardHolder.nameText.setText(name)
        cardHolder.checkBox.setOnClickListener(ReminderClickListener(cardHolder, data))
        // Collapse and expand use the same listener class, told apart only by the trailing 1 or 2.
        cardHolder.collapseButton.setOnClickListener(
            ReminderClickListener(
                data,
                this,
                cardHolder,
                1
            )
        )
        cardHolder.expandButton.setOnClickListener(
            ReminderClickListener(
                data,
                this,
                cardHolder,
                2
            )
        )
        // Edit and delete both build VitalsActionListener, through different constructors chosen
        // by argument order.
        cardHolder.editButton.setOnClickListener(VitalsActionListener(data, cardHolder, this))
        cardHolder.deleteButton.setOnClickListener(
            VitalsActionListener(
                this,
                cardHolder,
                data
            )
        )
        cardHolder.enabledSwitch.setOnCheckedChangeListener(
            DatasetSwitchListener(
                this,
                cardHolder,
                data
            )
        )
        // A dirty entry swaps the header for the detail panel.
        if (data.dirty) {
            cardHolder.detailPanel.setVisibility(View.VISIBLE)
            cardHolder.header.setVisibility(View.GONE)
        } else {
            cardHolder.detailPanel.setVisibility(View.GONE)
            cardHolder.header.setVisibility(View.VISIBLE)
        }
        // loaded chooses between the expanded and collapsed states, and each helper sets the
        // buttons and the three sections together.
        if (data.loaded) {
            expandCard(cardHolder)
        } else {
            collapseCard(cardHolder)
        }
        // entries is cast to a List of strings; a value that is not a List throws
        // ClassCastException.
        val notes: List<String> = data.entries as List<String>
        // The notes section is hidden for an empty list; otherwise summaryText shows the first
        // entry through the vitalsRecordedValue format.
        val hasNotes: Boolean = notes.isEmpty()
        if (hasNotes) {
            cardHolder.notesSection.setVisibility(View.GONE)
        } else {
            cardHolder.notesSection.setVisibility(View.VISIBLE)
            val template: String =
                getAppContext().getString(R.string.vitalsRecordedValue, if (notes.size > 0) notes.get(0) else "")
            val formattedText: CharSequence = template
            cardHolder.summaryText.setText(formattedText)
        }
        // These defaults run after expandCard or collapseCard, so for every non-FREE entry the
        // collapse button ends up shown and the expand button hidden, whatever those helpers set.
        cardHolder.checkBox.setVisibility(View.VISIBLE)
        cardHolder.collapseButton.setVisibility(View.VISIBLE)
        cardHolder.expandButton.setVisibility(View.GONE)
        val datasetType: TimingType = data.state
        val fixedType: TimingType = TimingType.VARIABLE
        val freeType: TimingType = TimingType.FREE
        // Only VARIABLE schedules show an interval row. The other branches clear the spinner
        // listener, so a recycled holder keeps none from a previous row.
        if (datasetType == fixedType) {
            cardHolder.frequencyRow.setVisibility(View.VISIBLE)
            // The spinner position is set before the new listener is attached.
            selectInterval(cardHolder, data)
            cardHolder.intervalSpinner
                .setOnItemSelectedListener(SpinnerItemListener(this, cardHolder, data))
            showDuration(cardHolder, data)
        } else if (datasetType == freeType) {
            cardHolder.checkBox.setVisibility(View.GONE)
            cardHolder.collapseButton.setVisibility(View.GONE)
            cardHolder.expandButton.setVisibility(View.GONE)
            cardHolder.intervalSpinner.setOnItemSelectedListener(null)
            cardHolder.frequencyRow.setVisibility(View.GONE)
            cardHolder.valueText.setText("")
        } else {
            cardHolder.intervalSpinner.setOnItemSelectedListener(null)
            cardHolder.frequencyRow.setVisibility(View.GONE)
            cardHolder.valueText.setText("")
        }
        // Hides the value line when no duration text was written, which is the case for every
        // non-VARIABLE entry.
        if (cardHolder.valueText.getText().length == 0) {
            cardHolder.valueText.setVisibility(View.GONE)
        } else {
            cardHolder.valueText.setVisibility(View.VISIBLE)
        }
    }

    /**
     * There is a single view type, so every row is a settings card; the !! throws
     * NullPointerException if the helper returns null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = SavedStateHelpers.inflateViewChecked(
            parent,
            "parent", R.layout
                .layout_vitals_settings_card, parent, false
        )!!
        return VitalCardHolder(itemView)
    }

    /**
     * Writes the entry's interval into valueText. Values below 60, or not a whole number of hours,
     * stay in minutes; the others become hours. E.g. 90 gives 90 with the minutes label, 60 gives
     * an empty number with the singular hour text, and 180 gives "3" with the hours label. A null
     * originalCount counts as 0 minutes.
     */
    fun showDuration(holder: VitalCardHolder, data: SettingsState) {
        val myDataSetValue: Int = data.originalCount ?: DEFAULT_VALUE
        val value: String
        if (myDataSetValue < 60 || myDataSetValue % 60 != 0) {
            value = String.format(
                getAppContext().getString(R.string.vitalsIntervalFormat), myDataSetValue,
                getAppContext().getString(R.string.durationMinutesLabel)
            )
        } else {
            val duration: Int = myDataSetValue / 60
            if (duration == 1) {
                value = String.format(
                    getAppContext().getString(R.string.vitalsIntervalFormat),
                    "",
                    getAppContext().getString(R.string.durationHourText)
                )
            } else {
                value = String.format(
                    getAppContext().getString(R.string.vitalsIntervalFormat),
                    "" + duration,
                    getAppContext().getString(R.string.durationHoursLabel)
                )
            }
        }
        holder.valueText.setText(value)
    }

    companion object {
        /**
         * The interval used wherever originalCount is null.
         */
        const val DEFAULT_VALUE = 0
        @JvmStatic
        fun collapseCard(holder: VitalCardHolder) {
            Logger2.verbose("B", "collapseCard")
            holder.collapseButton.visibility = View.VISIBLE
            holder.expandButton.visibility = View.GONE
            holder.expandedSection.visibility = View.GONE
            holder.detailsSection.visibility = View.GONE
            holder.actionsRow.visibility = View.GONE
        }

        @JvmStatic
        fun expandCard(holder: VitalCardHolder) {
            Logger2.verbose("B", "expandCard")
            holder.collapseButton.visibility = View.GONE
            holder.expandButton.visibility = View.VISIBLE
            holder.expandedSection.visibility = View.VISIBLE
            holder.detailsSection.visibility = View.VISIBLE
            holder.actionsRow.visibility = View.VISIBLE
        }

        /**
         * Snaps originalCount by range onto one of twelve spinner steps and selects that step's
         * index, 0 to 11, so the spinner's entries must be in this order. E.g. null or 0 becomes
         * 10, index 0; 35 becomes 30, index 3; 100 becomes 120, index 5; anything above 1080
         * becomes 1440, index 11.
         */
        fun selectInterval(holder: VitalCardHolder, dataSet: SettingsState) {
            var myDataSetValue = DEFAULT_VALUE
            myDataSetValue =
                if (dataSet.originalCount == null) DEFAULT_VALUE else dataSet.originalCount!!
            if (myDataSetValue < 15) {
                myDataSetValue = 10
            } else if (myDataSetValue <= 20) {
                myDataSetValue = 15
            } else if (myDataSetValue <= 25) {
                myDataSetValue = 20
            } else if (myDataSetValue <= 45) {
                myDataSetValue = 30
            } else if (myDataSetValue <= 90) {
                myDataSetValue = 60
            } else if (myDataSetValue <= 150) {
                myDataSetValue = 120
            } else if (myDataSetValue <= 210) {
                myDataSetValue = 180
            } else if (myDataSetValue <= 300) {
                myDataSetValue = 240
            } else if (myDataSetValue <= 420) {
                myDataSetValue = 360
            } else if (myDataSetValue <= 600) {
                myDataSetValue = 480
            } else if (myDataSetValue <= 1080) {
                myDataSetValue = 720
            } else {
                myDataSetValue = 1440
            }
            // Every snapped value has a case, so exactly one setSelection runs.
            when (myDataSetValue) {
                10 -> holder.intervalSpinner.setSelection(0)
                15 -> holder.intervalSpinner.setSelection(1)
                20 -> holder.intervalSpinner.setSelection(2)
                30 -> holder.intervalSpinner.setSelection(3)
                60 -> holder.intervalSpinner.setSelection(4)
                120 -> holder.intervalSpinner.setSelection(5)
                180 -> holder.intervalSpinner.setSelection(6)
                240 -> holder.intervalSpinner.setSelection(7)
                360 -> holder.intervalSpinner.setSelection(8)
                480 -> holder.intervalSpinner.setSelection(9)
                720 -> holder.intervalSpinner.setSelection(10)
                1440 -> holder.intervalSpinner.setSelection(11)
            }
        }
    }

    init {
        this.activity = activity
    }
}
