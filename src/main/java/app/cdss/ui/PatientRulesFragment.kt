/*
 * Shows the clinical rules of the fragment's current patient and keeps them in step with rule
 * edits and selection changes. fetchPatientRules shows the loader and sends a GetPatientRules_RQ
 * XML message asynchronously through the module's DGMService. onRulesLoaded takes a rule list or a
 * ServerError and switches between the list, the empty state and the error text.
 * onPatientsSelectedForRule flips the enabled flag of matching rules in place, and
 * onNotifyRuleEdited and onDataRefresh fetch the rules again. onCreateView binds the lateinit
 * views and must run first; when the service is bound it also sends a GetConfiguredDriver_RQ
 * message for the patient's bed.
 */
package app.cdss.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cdss.model.CdssRule
import app.zentalin.ui.DatePickerViewHolder
import app.collections.ViewUtils
import app.dispatch.CommandDispatcher
import app.error.ServerError
import app.fennelia.ui.CallbackDispatcher
import zentalin.ui.TextListAdapter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.service.DGMService
import java.util.Collections

class PatientRulesFragment : DomainPatientFragment() {

    private lateinit var rulesRecyclerView: RecyclerView
    private lateinit var rulesAdapter: TextListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private val tag = PatientRulesFragment::class.java.simpleName

    private lateinit var viewEmptyState: View
    private lateinit var emptystate_rviewCCRules_text: TextView
    private lateinit var loaderView: View
    /**
     * Shared with rulesAdapter by reference, so onRulesLoaded clears and refills it rather than
     * replacing it. Each single call on the list is synchronized.
     */
    private val ruleList = Collections.synchronizedList(mutableListOf<CdssRule>())

    private val clickListener  = CallbackDispatcher(18, this)

    override fun onDomainRefresh() {
        Logger2.verbose(tag, "onDomainRefresh")
        val cc = ccActivity
        // Runs only with both an activity and a patient. `cc.ccModule!!` still throws when the
        // module is null.
        if (null != cc && null != patientItem) {
            // Looks the domain module up by the name "Domain". Its verdict on whether the
            // patient's item was invalidated decides whether the alert is shown.
            val module = cc.ccModule!!.serviceHolder!!.getModule("Domain") as DomainModule
            val item = patientItem!!
            val isInvalid = module.isDomainItemInvalidated((item).item)
            SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, tag, arrayOf<Any?>(isInvalid))
            // When the item is still valid nothing happens; no reload is triggered here.
            if (isInvalid) {
                ccActivity!!.connectionHelper.showAlert(
                        getString(R.string.msg_warning_domain_refresh_complete),
                        CommandDispatcher(18, this)
                )
            }
        }
    }

    override fun onNotifyRuleEdited(ruleId: Int) {
        // The base class handles the edit first, then the whole rule list is requested again
        // rather than patched.
        super.onNotifyRuleEdited(ruleId)
        Logger2.verbose(tag, String.format("onNotifyRuleEdited: ruleId=%d", ruleId))
        fetchPatientRules()
    }

    fun fetchPatientRules() {
        Logger2.verbose(tag, String.format("fetchPatientRules"))
        // The loader is shown before the module check. If the module is null no request is sent
        // and the loader remains until another call hides it.
        showLoader()
        val module = ccActivity?.ccModule
        if (null != module) {
            // Requires a patient with a non-null patientId or `!!` throws. onCreateView checks
            // both before calling; onNotifyRuleEdited and onDataRefresh do not.
            val patient = patientItem!!
            val patientId = patient.patientId!!
            // The four `%s` slots take, in order, source module, destination module, command and
            // patient id. For a patientId of "P1" the body becomes
            // <PatientRule><PatientID>P1</PatientID></PatientRule>.
            val tmpl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<MobileMessage>" + "<SourceModule>%s</SourceModule>" + "<DestinationModule>%s</DestinationModule>" + "<Command>%s</Command>" + "<Body><PatientRule><PatientID>%s</PatientID></PatientRule></Body>" + "</MobileMessage>"
            val message = String.format(
                    tmpl,
                    "ZENTALIN",
                    "ZentaLinManager",
                    "GetPatientRules_RQ",
                    patientId
            )
            Logger2.verbose(module.TAG, String.format("getRules: %s", message))
            (module.serviceHolder!!.holder as DGMService).sendMessageAsync(message)
        }
    }

    fun showLoader() {
        Logger2.verbose(tag, "showLoader")
        loaderView.visibility = View.VISIBLE
        rulesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
    }

    fun hideLoader() {
        Logger2.verbose(tag, "hideLoader")
        // The list becomes visible here. onRulesLoaded then hides it again for an empty result or
        // an error.
        loaderView.visibility = View.GONE
        rulesRecyclerView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
    }

    override fun onDataRefresh() {
        Logger2.debug(tag, String.format("onServiceBound"))
        // Rules are fetched before the selection state is reapplied.
        fetchPatientRules()
        onSelectionCleared()
    }

    /**
     * Rule elements are cast to CdssRule. On success ruleList is replaced and an empty result
     * shows msg_no_matches. On error the error text is shown and ruleList keeps its previous
     * rules, hidden behind the empty state.
     */
    override fun onRulesLoaded(rules: ArrayList<*>, err: app.error.ServerError?) {
        Logger2.debug(tag, String.format("onRules: error=%s, rules: %d", err, rules.size))
        if (err == null) {
            hideLoader()
            rulesRecyclerView.visibility = View.VISIBLE
            viewEmptyState.visibility = View.GONE
            ruleList.clear()
            if (rules.isEmpty()) {
                val emptyTitle = getString(R.string.msg_no_matches)
                rulesRecyclerView.visibility = View.GONE
                viewEmptyState.visibility = View.VISIBLE
                if (emptyTitle.isNotEmpty()) {
                    emptystate_rviewCCRules_text.text = emptyTitle
                }
            } else {
                for (r in rules) {
                    ruleList.add(r as CdssRule)
                }
            }
            rulesAdapter.notifyDataSetChanged()
        } else {
            Logger2.warn(tag, String.format("onRules: WARN: %s", err.formatMessage()))
            hideLoader()
            rulesRecyclerView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            emptystate_rviewCCRules_text.text = err.formatMessage()
        }
    }

    /**
     * Ignores errors and any change whose patient ids do not include this patient. Matches are
     * collected first and then updated, so every rule sharing the id is changed. For example, two
     * entries with ruleId 5 and checked=false both become disabled.
     */
    override fun onPatientsSelectedForRule(ruleId: Int, checked: Boolean, arrPatientID: ArrayList<*>, error: ServerError?) {
        if (error == null) {
            val patientId = patientItem!!.patientId
            if (arrPatientID.contains(patientId)) {
                val ruleList2 = ArrayList<CdssRule>()
                for (r in ruleList) {
                    if (r.ruleId == ruleId) {
                        ruleList2.add(r)
                    }
                }
                for (r in ruleList2) {
                    r.setEnabled(checked)
                }
                rulesAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            viewGroup: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Logger2.debug(tag, "onCreateView")
        val view = inflater.inflate(
                R.layout.screen_patients_rules, viewGroup,
                false
        )
        ruleLoader = DatePickerViewHolder(view)
        viewEmptyState = view.findViewById(2131296878)
        emptystate_rviewCCRules_text = view.findViewById(R.id.error_view)
        loaderView = view.findViewById(2131297279)
        rulesRecyclerView = view.findViewById(R.id.rulesListRecyclerView)
        setupRecyclerView()
        val cc = ccActivity
        // Rules are fetched only when the service is bound and the patient has an id, but
        // onSelectionCleared runs whenever the service is bound. When it is not bound only a
        // warning is logged.
        if (cc != null) {
            if (cc.ccModule != null) {
                val serviceHelper = cc.serviceHelper!!
                if (serviceHelper.serviceBound) {
                    val item = patientItem
                    if (item != null && item.hasPatient()) {
                        if (item.patientId != null) {
                            Logger2.verbose(tag, "onCreateView: fetchPatientRules")
                            fetchPatientRules()
                        }
                    }
                    onSelectionCleared()

                } else {
                    Logger2.warn(tag, "onCreateView: fetchPatientRules: WARN: service not bound!")
                }
            }
        }
        setHasOptionsMenu(false)
        // This driver request is sent only when the service is bound and the activity, module
        // and patient are present.
        val module = cc?.ccModule
        val patient = patientItem
        // Runs independently of the block above and needs the module, a patient and a bound
        // service. The patient's bedId is written into the ID element as is.
        if (module != null && patient != null && cc?.serviceHelper?.serviceBound == true) {
            val bedId = patient.bedId
            val message = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><ID>%s</ID></Body></MobileMessage>",
                        "ZENTALIN",
                        "ZentaLinManager",
                        "GetConfiguredDriver_RQ",
                        bedId
                )
            Logger2.verbose(module.TAG, String.format("getConfiguredDrivers: bedID=%s", message))
            (module.serviceHolder!!.holder as DGMService).sendMessageAsync(message)
        }

        return view
    }

    private fun setupRecyclerView(): Unit {
        Logger2.debug(tag, String.format("setupRecyclerView"))
        // The adapter gets ruleList itself, so later changes to the list appear after
        // notifyDataSetChanged. `ccActivity!!` requires the fragment to be attached.
        rulesAdapter = TextListAdapter(ruleList)
        rulesAdapter.clickListener = clickListener
        rulesAdapter.context = ccActivity!!
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        rulesRecyclerView.layoutManager = layoutManager
        ViewUtils.disableOverScroll(rulesRecyclerView)
        rulesRecyclerView.setHasFixedSize(false)
        rulesRecyclerView.adapter = rulesAdapter
    }
}
