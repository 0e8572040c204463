package app.vitalsigns.dataset

import android.view.View
import app.collect.ui.CLPatientsFragment
import app.fennelia.ui.BedGridFragment
import app.fennelia.ui.DeviceListFragment
import app.fennelia.ui.PatientsFragment
import app.mypatients.BedListFragment
import app.mypatients.MyPatientsFragment
import app.online.ui.LaboratoryPageFragment
import app.vitals.datasets.PatientListFragment
import app.voice.VoiceMessagesFragment
import app.voice.model.VoiceMessageItem
import com.google.android.material.tabs.TabLayout
import identity.ui.PatientSearchFragment as IdentitySearchFragment
import app.mypatients.PatientSearchFragment as MyPatientsSearchFragment
import app.cynelio.domain.DomainItemsFragment as MedicationPatientsFragment
import app.indications.view.DomainItemsFragment as IndicationPatientsFragment
import app.voice.PatientsFragment as VoicePatientsFragment

/**
 * Tab listener of the patient and bed lists: a selected tab makes the screen in [target] show the
 * list or panel of that tab. [kind] tells which screen it is.
 */
class TabSelectionListener(val kind: Int, val target: Any) : TabLayout.OnTabSelectedListener {

    constructor(fragment: DeviceListFragment, view: View) : this(KIND_DEVICES, fragment)

    override fun onTabSelected(tab: TabLayout.Tab) {
        when (kind) {
            1 -> (target as MedicationPatientsFragment).refresh()
            2 -> (target as BedGridFragment).refreshBedList()
            4 -> (target as PatientsFragment).refreshPatientsList()
            5 -> {
                val fragment = target as VoiceMessagesFragment
                // The all tab (0) lists every message, the unheard tab only those not listened.
                fragment.showListened = tab.position == 0
                val visible = fragment.visibleMessages ?: return
                visible.clear()
                for (o in fragment.allMessages ?: return) {
                    val item = o as VoiceMessageItem
                    if (fragment.showListened || !item.message.listened) {
                        visible.add(item)
                    }
                }
                fragment.messagesAdapter?.notifyDataSetChanged()
            }
            6 -> (target as VoicePatientsFragment).refreshPatientsList()
            7 -> {
                val fragment = target as IdentitySearchFragment
                if (tab.position == 0) {
                    fragment.showSearchPanel()
                } else {
                    fragment.searchPanel?.visibility = View.GONE
                    fragment.resultsPanel?.visibility = View.VISIBLE
                }
            }
            // A tab is a filter of the list: the list is reloaded without the first refresh's
            // selection of the alarms tab, so the tab the user picked stays selected.
            10 -> (target as IndicationPatientsFragment).onReset()
            11 -> (target as CLPatientsFragment).refreshDomainItemsList()
            14 -> (target as PatientListFragment).refresh()
            15 -> (target as MyPatientsFragment).updateDomainItems()
            16 -> {
                val fragment = target as BedListFragment
                fragment.filterMode = tab.position
                fragment.applyFilter()
            }
            17 -> {
                val fragment = target as MyPatientsSearchFragment
                fragment.selectedTab = tab.position
                if (tab.position == 1) {
                    MyPatientsSearchFragment.showDomainTab(fragment)
                } else {
                    fragment.showSearchTab()
                }
            }
            18 -> {
                val fragment = target as LaboratoryPageFragment
                if (tab.position == 0) fragment.showDataAsGrid() else fragment.showDataAsList()
            }
            KIND_DEVICES -> {
                val fragment = target as DeviceListFragment
                // Devices (0) lists every device of the bed, Alarms (1) those in alarm, Events (2)
                // the bed's events as the server pages them.
                val events = tab.position == 2
                fragment.listView.visibility = if (events) View.GONE else View.VISIBLE
                fragment.eventsRecyclerView.visibility = if (events) View.VISIBLE else View.GONE
                fragment.emptyView.visibility = View.GONE
                if (events) {
                    fragment.emptyStateView.visibility = View.GONE
                    fragment.eventPage = 0
                    fragment.allEventsLoaded = false
                    fragment.fetchEventsPage(fragment.eventPage++)
                    fragment.updateAlarmDeviceCounterTabLabel(fragment.tabLayout, fragment.secondTab, fragment.currentBed)
                    fragment.requireActivity().invalidateOptionsMenu()
                } else {
                    fragment.allDevicesMode = tab.position == 0
                    fragment.updateDevicesList()
                }
            }
            else -> (target as VitalSignsPatientsFragment).refreshPatientsList()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}

    companion object {
        const val KIND_DEVICES = 30
    }
}
