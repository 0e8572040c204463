/*
 * Lets the user pick among other patients, listing every domain item except the current patient
 * and any ID in filteredOutIds. onCreate loads that list into selectedPatients and passes it to a
 * CardListAdapter whose clicks go through an EventDispatcher with code 16. It also wires the OK
 * and clear buttons with ConfirmButtonListener codes 0 and 1. A summary line shows the sizes of
 * excludedPatients and selectedPatients and is refreshed by updateSelectedInfo.
 */
package app.zentalin.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.collections.ViewUtils
import app.dialog.ResultCallback
import app.model3.EntryWrapper
import app.cynelio.domain.EventDispatcher
import zentalin.ui.CardListAdapter
import core.DomainItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity

class PatientSelectDialog(activity: CCActivity, currentPatient: EntryWrapper, mode: Int) : Dialog(activity) {
    val TAG: String = PatientSelectDialog::class.java.simpleName
    @JvmField var listener: ResultCallback? = null

    val activity: CCActivity

    lateinit var patientsRecyclerView: RecyclerView
    lateinit var patientsAdapter: CardListAdapter
    lateinit var layoutManager: LinearLayoutManager

    var clearButton: View? = null

    /**
     * Starts empty; onCreate replaces it with the loadPatients result, which is also the list
     * given to the adapter.
     */
    var selectedPatients: ArrayList<DomainItem> = ArrayList()
    /**
     * Only its size is read here, as the first figure in the summary text.
     */
    @JvmField val excludedPatients: ArrayList<DomainItem?> = ArrayList()
    /**
     * Must be filled before onCreate runs, because loadPatients reads it only there.
     */
    val filteredOutIds: ArrayList<String?> = ArrayList()
    lateinit var currentPatient: EntryWrapper
    lateinit var selectedInfoView: TextView

    /**
     * Any value other than 1, including defaultMode, hides the collect-selection header in
     * onCreate.
     */
    val mode: Int

    companion object {
        const val defaultMode: Int = 0
    }

    init {
        this.activity = activity
        this.currentPatient = currentPatient
        this.mode = mode
        // The dialog is made non-cancelable and owned by the activity, which updateSelectedInfo
        // relies on through getOwnerActivity()!!.
        this.setCancelable(false)
        this.setOwnerActivity(activity)
    }

    /**
     * Drops the current patient by ID, then any ID in filteredOutIds, keeping the order from
     * buildDomainItems. For example, items for A, B and C with current patient A and
     * filteredOutIds holding C give a list with only B. Each element is cast to DomainItem, so an
     * element of any other type throws.
     */
    fun loadPatients(currentPatient: EntryWrapper): ArrayList<DomainItem> {
        Logger2.verbose(TAG, "loadPatients: currentPatient: %s".format(currentPatient))
        SavedStateHelpers.logInfo("loadPatients: listPatientIDsToFilterOut: %s", 1, TAG, arrayOf<Any>(filteredOutIds))

        val all = activity.serviceHelper.getDomainModule().buildDomainItems(true)
        Logger2.verbose(TAG, "loadPatients: ret: %d elements".format(all.size))

        val filtered: ArrayList<DomainItem> = ArrayList()
        for (domainItem in all) {
            if (!(domainItem as DomainItem).getPatientId().equals(currentPatient.getPatientId())) {
                if (this.filteredOutIds.contains(domainItem.getPatientId())) continue
                filtered.add(domainItem)
            }
        }

        return filtered
    }

    /**
     * Uses selectedInfoView, so it can only run after onCreate has assigned that view. The first
     * figure is excludedPatients.size and the second is selectedPatients.size.
     */
    fun updateSelectedInfo() {
        ViewUtils.setFormattedText(
            arrayOf<Any>(
                excludedPatients.size,
                selectedPatients.size
            ),
            2,
            getOwnerActivity()!!.getString(R.string.selected_collect_before_after),
            selectedInfoView
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.patient_select_dialog)
        Logger2.debug(TAG, "onCreate")

        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Loading happens only here, so changes to currentPatient or filteredOutIds after creation
        // are not reflected in the list.
        selectedPatients = loadPatients(currentPatient)
        // Mode 1 shows the collect-selection header
        if (mode == 1) {
            findViewById<View?>(R.id.collect_selected_header)?.visibility = View.VISIBLE
        } else {
            findViewById<View?>(R.id.collect_selected_header)?.visibility = View.GONE
        }

        patientsRecyclerView = findViewById(R.id.patients_recycler_view)
        patientsAdapter =
            CardListAdapter(selectedPatients)
        patientsAdapter.nameFormatter = activity.patientFormat
        patientsAdapter.clickListener = EventDispatcher(16, this)

        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        patientsRecyclerView.layoutManager = layoutManager
        ViewUtils.setDefaultItemAnimator(patientsRecyclerView)
        patientsRecyclerView.setHasFixedSize(false)
        patientsRecyclerView.adapter = patientsAdapter

        val okButton = findViewById<View>(R.id.ok_button)
        // OK uses code 0, and the cancel_button view, kept as clearButton, uses code 1.
        okButton.setOnClickListener(ConfirmButtonListener(this, 0))
        clearButton = findViewById<View>(R.id.cancel_button)
        clearButton!!.setOnClickListener(ConfirmButtonListener(this, 1))

        selectedInfoView = findViewById(R.id.collect_selection_info)
        updateSelectedInfo()
    }
}
