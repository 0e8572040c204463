/*
 * Shows the selected alarm item's indications in a RecyclerView, with a separate empty-state view
 * and a date/patient header. onCreateView inflates the layout, wires an IndicationAdapter over the
 * fragment's own list and, when an item is selected, binds dataView in anonymized or patient form.
 * reloadIndications refills that list from the selected item, sorting it when it has more than one
 * entry, then notifies the adapter and toggles the empty view; with no selection it shows a toast
 * and goes back. onIndicationsLoaded swaps in the freshly loaded item for the same patient, while
 * refreshUi and onResume reload through updateEmptyState. The adapter and views are lateinit, so
 * reloadIndications must not run before onCreateView.
 */
package app.indications.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alarm.AlarmListItem
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.zentalin.ui.DatePickerViewHolder
import app.error.ServerError
import app.util.ToastUtils
import app.collections.ViewUtils
import app.collections.KindComparator
import storage.FileEntry
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.indications.INActivity
import settings.QuareriaSettings
import adapters.IndicationAdapter
import core.DomainItemContainer

/**
 * Fragment that displays the indications
 */
class IndicationListFragment : DomainIndicationFragment() {
    /**
     * The log tag for this class
     */
    private val logTag3: String = IndicationListFragment::class.java.simpleName

    /**
     * Backing list handed to the adapter in onCreateView; reloadIndications clears and refills
     * this same instance so the adapter keeps seeing it.
     */
    private val indications = ArrayList<FileEntry>()
    /**
     * The parameter shadows the field of the same name, so the loop reads the loaded items. The
     * first item whose patient id matches, ignoring case, replaces selected and triggers a reload;
     * on an error, with no selection or with no match, nothing changes.
     */
    override fun onIndicationsLoaded(indications: ArrayList<AlarmListItem>, error: ServerError?) {
        if (error == null && selected != null) {
            val pull = selected
            for (indication in indications) {
                if (indication.patientId.equals(pull!!.patientId, ignoreCase = true)) {
                    selected = indication
                    reloadIndications()
                    return
                }
            }
        }
    }

    override fun refreshUi() {
        // Runs on the UI thread because updateEmptyState touches views; with no activity the call
        // is dropped.
        activity?.runOnUiThread(Runnable {
            updateEmptyState()
        })
    }

    /**
     * Update the empty state messages
     */
    fun updateEmptyState() {
        // reloadIndications already toggles the empty view, so the check below sets it again from
        // the selected item's unsorted indications.
        reloadIndications()
        if (selected != null) {
            // Update the empty state
            jobNoIndications.visibility = if ((selected!!.indications.isEmpty())) View.VISIBLE else View.GONE
        }
    }

    /**
     * A view displayed when the list of indications is empty.
     */
    private lateinit var jobNoIndications: View

    /**
     * The list view displaying the indications
     */
    lateinit var indicationList: RecyclerView

    private lateinit var indicationAdapter: IndicationAdapter
    private lateinit var indicationLayoutManager: LinearLayoutManager

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(logTag3, "onCreateView")

        val layout = inflater.inflate(R.layout.fragment_indications, container, false)

        jobNoIndications = layout!!.findViewById(R.id.jobJobs)
        indicationList = layout.findViewById(R.id.jobIndications) as RecyclerView

        indicationAdapter = IndicationAdapter(indications)
        indicationAdapter!!.activity = activity as INActivity
        indicationAdapter!!.setTheme(
                QuareriaSettings.getInstance(getContext()).duhTheme
        )
        // itemClickListener is declared further down, but as a property initializer it is created
        // with the fragment, so it is already set when onCreateView runs.
        indicationAdapter!!.callback = itemClickListener

        indicationLayoutManager = LinearLayoutManager(getActivity())
        indicationLayoutManager!!.setOrientation(LinearLayoutManager.VERTICAL)
        indicationLayoutManager!!.setAutoMeasureEnabled(true)
        indicationList!!.setLayoutManager(indicationLayoutManager)
        ViewUtils.setupRecyclerView(indicationList)
        indicationList!!.setHasFixedSize(false)
        indicationList!!.setAdapter(indicationAdapter)

        // Without a selection no header is bound and dataView stays null, so the inherited format
        // and anonymize handlers draw nothing.
        if (selected != null) {
            // Bind console container
            dataView = DatePickerViewHolder(layout)

            // These null checks let a missing service helper or unbound service fall through to
            // the patient branch instead of failing.
            if (activity != null && activity!!.serviceHelper != null && activity!!.serviceHelper.service != null && activity!!.serviceHelper.service!!.isAnonymized()) {
                if (dataView != null) dataView!!.showItem(selected!!.item, activity!!.serviceHelper.service!!.isAnonymized())
            } else {
                if (dataView != null) dataView!!.showPatient(getContext(), activity?.patientFormat, DomainItemContainer(selected!!.item))
            }
        }

        return layout
    }

    private val itemClickListener = EventDispatcher(
            17,
            this
    )

    override fun onResume() {
        super.onResume()
        // The reload waits for a bound service; until then the list stays empty unless refreshUi
        // or onIndicationsLoaded fills it.
        if (activity != null) {
            if (activity!!.serviceHelper.serviceBound) {
                updateEmptyState()
            }
        }
    }

    private fun reloadIndications() {
        // Clearing first means a missing selection leaves the adapter's list empty.
        indications.clear()

        if (selected != null) {
            val unsorted = selected!!.indications

            // Zero or one item is copied without sorting. Larger lists go through the status
            // and time comparator; sortedWith returns a new list, so selected.indications keeps its order.
            if (unsorted.isEmpty() || unsorted.size == 1) {
                // For example, a single indication is added unchanged, while three indications are
                // added in the comparator's order.
                indications.addAll(unsorted.toList())
            } else {
                indications.addAll(unsorted.sortedWith(KindComparator(9)))
            }

            // The whole data set is redrawn because the list was rebuilt from scratch.
            indicationAdapter.notifyDataSetChanged()

            if (indications.size == 0) {
                jobNoIndications.setVisibility(View.VISIBLE)
            } else {
                jobNoIndications.setVisibility(View.GONE)
            }
        } else {
            // With no selection the user is told no device is selected, and the screen is then
            // left through back navigation.
            if (activity != null) {
                ToastUtils.showToast(
                    activity!!,
                    getString(R.string.devices_no_device_selected)
                )
            }
            if (activity != null) {
                activity!!.onBackPressed()
            }
        }
    }
}
