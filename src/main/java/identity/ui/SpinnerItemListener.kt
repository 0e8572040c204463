/*
 * Handles selections on two location-screen spinners and a vital-card interval spinner, chosen by
 * kind. The three Any fields change meaning with kind. For kinds 0 and 1 they hold the fragment,
 * the label list and the id list. The second constructor always sets kind 2 and stores the holder,
 * the settings state and the adapter. Kind 0 stores a location id and rebuilds the bed list, kind
 * 1 stores a name, and kind 2 maps the position to an interval and updates the card.
 */
package identity.ui

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.archive.Logger2
import app.form.ui.VitalCardHolder
import app.form.ui.VitalsAdapter
import app.model4.SettingsState

class SpinnerItemListener : OnItemSelectedListener {

    val target: Any?
    val params: Any?
    val desc: Any?
    val kind: Int

    /**
     * kind must be 0 or 1 here; any other value sends onItemSelected into the branch that casts
     * desc to VitalsAdapter.
     */
    constructor(fragment: LocationSelectionFragment, labels: ArrayList<*>, ids: ArrayList<*>, kind: Int) {
        this.kind = kind
        this.target = fragment
        this.params = labels
        this.desc = ids
    }

    constructor(adapter: VitalsAdapter, holder: VitalCardHolder, state: SettingsState) {
        this.kind = 2
        this.params = state
        this.desc = adapter
        this.target = holder
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (kind) {
            0 -> {
                Logger2.verbose("d", "onItemSelected: #$position")
                val fragment = target as LocationSelectionFragment
                // Both lists are indexed by position directly, so entry 0 of each corresponds to
                // the empty first choice.
                if (position > 0) {
                    val labels = params as ArrayList<*>
                    val label = labels[position] as String
                    fragment.selectedLocationId = (desc as ArrayList<*>)[position] as String
                } else {
                    fragment.selectedLocationId = ""
                    // Clearing the location also resets the bed spinner to its first entry.
                    // updateBedList then runs in both cases.
                    fragment.bedSpinner.setSelection(0)
                }
                fragment.updateBedList()
            }

            1 -> {
                Logger2.verbose("d", "onItemSelected: #$position")
                val fragment = target as LocationSelectionFragment
                if (position > 0) {
                    val labels = params as ArrayList<*>
                    val label = labels[position] as String
                    fragment.selectedName = (desc as ArrayList<*>)[position] as String
                } else {
                    fragment.selectedName = ""
                }
            }

            else -> {
                Logger2.verbose("B", "setOnItemSelectedListener: $position")
                val adapter = desc as VitalsAdapter
                // For example, position 4 maps to 60. Position 0, or any position above 11, maps
                // to 10.
                val interval = when (position) {
                    1 -> 15
                    2 -> 20
                    3 -> 30
                    4 -> 60
                    5 -> 120
                    6 -> 180
                    7 -> 240
                    8 -> 360
                    9 -> 480
                    10 -> 720
                    11 -> 1440
                    else -> 10
                }
                val state = params as SettingsState
                // The new value is written before hasChanges is read, so the alert icon reflects
                // the updated state.
                state.originalCount = interval
                val holder = target as VitalCardHolder
                val visibility: Int
                if (!state.hasChanges) {
                    // 8 is View.GONE and 0 is View.VISIBLE, so the alert icon shows only while the
                    // state reports changes.
                    visibility = 8
                } else {
                    visibility = 0
                }
                holder.alertIcon.visibility = visibility
                adapter.showDuration(holder, state)
            }
        }
    }

    /**
     * Only logs; the stored selection is left as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        when (kind) {
            0 -> Logger2.verbose("d", "onNothingSelected")
            1 -> Logger2.verbose("d", "onNothingSelected")
            else -> Logger2.verbose("B", "onNothingSelected: nothing")
        }
    }
}
