/*
 * Shows one rule for the current patient: its enabled switch, an info button shown only when the
 * rule has a description, and a list of the rule's configurations loaded from the bound service.
 * Requests go out as XML messages through the service held by the activity's ccModule. Replies
 * arrive later through the overridden callbacks, which refill the shared configurations list and
 * switch between the loader, list and empty-state views. onCreateView must run before any of these
 * callbacks, because it assigns the lateinit views they all touch.
 */
package app.cdss.ui

import core.PatientData
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.cdss.messages.PatientsListRequest
import app.cdss.model.CdssRule
import app.cdss.model.RuleConfig
import app.zentalin.ui.DatePickerViewHolder
import zentalin.ui.FormulaSummaryAdapter
import app.clicks.MultiTypeHandler
import app.collections.KindComparator
import app.collections.ViewUtils
import app.dataset.details.CallbackHolder
import app.error.ServerError
import app.util.ToastUtils
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.service.DGMService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Collections

class RuleConfigurationsFragment2 : DomainPatientFragment() {
    private val tag = RuleConfigurationsFragment2::class.java.simpleName

    /**
     * The adapter is built on this same list object, so replies clear and refill it in place and
     * then notify the adapter; assigning a new list would leave the adapter showing the old one.
     */
    val configurations: MutableList<RuleConfig> = Collections.synchronizedList(ArrayList())

    /**
     * Handed to the adapter in onCreateView as the click listener for configuration rows.
     */
    val clickListener = MultiTypeHandler(18, this)

    val callbackHolder = CallbackHolder(17, this)

    lateinit var configurationsRecyclerView: RecyclerView
    lateinit var configurationsAdapter: FormulaSummaryAdapter
    lateinit var layoutManager: LinearLayoutManager

    lateinit var viewEmptyState: View
    lateinit var loaderView: View

    lateinit var emptyStateText: TextView
    lateinit var switchEnableRule: SwitchCompat
    lateinit var ruleInfoButton: View
    /**
     * Set to true by requestEnableRuleOnPatients and to false by requestCopyRuleOnPatients, before
     * their permission checks, so it records the last requested action even when that request is
     * then refused.
     */
    var copyingRule: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View? {
        Logger2.debug(tag, "onCreateView: rule: %s".format(rule))

        // Inflate the clickable views layout for this fragment
        val setClickableView: View = inflater.inflate(R.layout.fragment_configure_dates, parent, false)

        val setClickableButton = setClickableView.findViewById<View>(R.id.buttonDismiss)
        ToastUtils.attach(null, EventDispatcher(this, setClickableView), setClickableButton)

        // update view
        val title = setClickableView.findViewById<TextView>(R.id.toolbar_title)
        // The rule's name is passed as the single argument for the "%s" pattern.
        ViewUtils.setFormattedText(arrayOf(rule.name), 1, "%s", title)

        switchEnableRule = setClickableView.findViewById(R.id.switch_enable_rule)
        // The state is set after the listener because a click listener fires on user clicks, not
        // on setting isChecked, so showing the saved state here does not trigger the switch
        // action.
        switchEnableRule.setOnClickListener(RuleSwitchClickListener(this, 0))
        switchEnableRule.isChecked = rule.enabled

        ruleInfoButton = setClickableView.findViewById(R.id.profile_button)
        if (rule.description.isEmpty()) {
            ruleInfoButton.visibility = View.GONE
        } else {
            ruleInfoButton.visibility = View.VISIBLE
        }

        // Kept in the inherited ruleLoader property, built around the whole inflated layout.
        ruleLoader = DatePickerViewHolder(setClickableView)

        viewEmptyState = setClickableView.findViewById(R.id.empty_state_view)
        emptyStateText = setClickableView.findViewById(R.id.empty_state_message)
        loaderView = setClickableView.findViewById(R.id.progress_bar_view)

        configurationsRecyclerView = setClickableView.findViewById(R.id.fragment_configure_rule_recyclerview)
        Logger2.debug(tag, "setupRecyclerView".format())

        // ccActivity!! throws if the fragment is not hosted by an activity that provides it.
        configurationsAdapter = FormulaSummaryAdapter(configurations).apply {
            listener = clickListener
            activity = ccActivity!!
        }

        layoutManager = LinearLayoutManager(activity).apply {
            // Specify the layout manager of the RecyclerView
            orientation = LinearLayoutManager.VERTICAL
            // Lets the RecyclerView measure its height from its content instead of needing a fixed
            // size.
            isAutoMeasureEnabled = true
        }

        configurationsRecyclerView.layoutManager = layoutManager
        ViewUtils.decorate(configurationsRecyclerView)

        // Size of the RecyclerView may change
        configurationsRecyclerView.setHasFixedSize(false)

        // Specify the adapter of the RecyclerView
        configurationsRecyclerView.adapter = configurationsAdapter

        val host = ccActivity
        if (host != null && host.ccModule != null) {
            // serviceHelper!! throws if the host has a module but no helper; when the service is
            // not bound nothing is fetched here, and onDataRefresh can load the data later.
            if (host.serviceHelper!!.serviceBound) {
                val currentPatient = patientItem
                if (currentPatient != null && currentPatient.hasPatient() && currentPatient.patientId != null) {
                    Logger2.verbose(tag, "onCreateView: fetchConfigurations")
                    fetchConfigurations()
                }
                // Runs even when there is no patient, so the switch and header are updated
                // regardless.
                refreshRule()
            } else {
                Logger2.warn(tag, "onCreateView: fetchConfigurations: WARN: service not bound!")
            }
        }

        setHasOptionsMenu(true)
        return setClickableView
    }

    override fun onNotifyRuleEdited(ruleId: Int) {
        super.onNotifyRuleEdited(ruleId)
        Logger2.verbose(tag, "onNotifyRuleEdited: ruleId=%d".format(ruleId))
        // Edits to other rules are ignored; for this rule the user is asked to confirm the update
        // through the activity's connection helper.
        if (rule.ruleId == ruleId) {
            val dialogManager = ccActivity?.connectionHelper!!
            dialogManager.showConfirmDialog(
                activity!!.getString(R.string.message_rule_update),
                CallbackHandler(18, this)
            )
        }
    }

    fun fetchConfigurations() {
        Logger2.verbose(tag, "fetchConfigurations")
        // The loader is shown before the module check, so if ccModule is null the loader stays up
        // and nothing is sent.
        showLoader()
        val ccModule: CCModule = ccActivity?.ccModule ?: return

        val ruleId: Int = rule!!.ruleId
        // Throws if there is no patient or no patient ID. onCreateView checks both before calling,
        // but onPatientSelectionChanged calls this without that check.
        val patientId: String = patientItem!!.patientId!!
        Logger2.verbose(ccModule.TAG, "getRuleConfigurations: %s".format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientRule><PatientID>%s</PatientID></PatientRule></Body></MobileMessage>".format(
                "ZENTALIN", "ZentaLinManager", "GetPatientRules_RQ", patientId
            )
        ))
        (ccModule.serviceHolder!!.holder as DGMService).sendMessageAsync(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientRule><RuleID>%d</RuleID><PatientID>%s</PatientID></PatientRule></Body></MobileMessage>".format(
                "ZENTALIN", "ZentaLinManager", "GetPatientRuleOptions_RQ", ruleId, patientId
            )
        )
    }

    /**
     * Shows the rule's enabled state on the switch, as last saved, and the patient header, as the
     * other rule screens do once the service is bound.
     */
    fun refreshRule() {
        switchEnableRule.isChecked = rule.enabled
        onSelectionCleared()
    }

    /**
     * Also hides the empty state; callers that need it afterwards must call showEmptyState.
     */
    fun hideLoader() {
        Logger2.verbose(tag, "hideLoader")
        loaderView.visibility = View.GONE
        configurationsRecyclerView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
    }

    /**
     * Leaves the loader untouched, so callers run hideLoader first.
     */
    fun showEmptyState() {
        configurationsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
    }

    fun showLoader() {
        Logger2.verbose(tag, "showLoader")
        loaderView.visibility = View.VISIBLE
        configurationsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
    }

    override fun onPatientSelectionChanged(rule_id: Int, arrPatientID: ArrayList<*>, error: ServerError?) {
        // update selection if has selected current patient
        if (error == null && arrPatientID.contains(patientItem!!.patientId)) {
            fetchConfigurations()
        }
    }

    override fun onPatientsSelectedForRule(rule_id: Int, enabled: Boolean, arrPatientID: ArrayList<*>, error: ServerError?) {
        if (error == null && arrPatientID.contains(patientItem!!.patientId)) {
            // The rule field is updated too, so a later failed save in onRuleSaved reverts the
            // switch to this value.
            switchEnableRule.isChecked = enabled
            rule.enabled = enabled
        }
    }

    /**
     * The parameter shadows the field; this.configurations is the list the adapter shows.
     */
    override fun onConfigurationsUpdated(configurations: ArrayList<*>, error: ServerError?) {
        Logger2.verbose(
            tag, "onRuleConfigurations: error=%s, configurations: %d".format(
                error.toString(),
                configurations.size
            )
        )

        if (error == null) {
            hideLoader()
            // An empty reply clears whatever configurations held from an earlier load before the
            // empty state is shown.
            if (configurations.isEmpty()) {
                this.configurations.clear()
                configurationsAdapter.notifyDataSetChanged()
                showEmptyState()
                return
            }

            configurationsRecyclerView.visibility = View.VISIBLE
            viewEmptyState.visibility = View.GONE

            this.configurations.clear()

            // sortedWith returns a new sorted list and leaves the reply untouched; each element is
            // cast to RuleConfig, so any other element type throws ClassCastException.
            configurations.sortedWith(
                KindComparator(8)
            ).forEach {
                this.configurations.add(it as RuleConfig)
            }
            configurationsAdapter.notifyDataSetChanged()
        } else {
            // The server's message replaces the empty-state text, so the user sees why the list is
            // missing.
            Logger2.warn(tag, "onRuleConfigurations: WARN: %s".format(error.formatMessage()))
            hideLoader()
            configurationsRecyclerView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            emptyStateText.text = error.formatMessage()
        }
    }

    override fun onRuleSaved(rule: CdssRule, error: ServerError?) {
        if (error == null) {
            Logger2.verbose(tag, "onRuleStatusChange: error=%s, rule: %s".format(error.toString(), rule))
            // Only the enabled flag is copied from the saved rule; the rest of the shown rule is
            // kept.
            this.rule.enabled = rule.enabled
        } else {
            Logger2.warn(tag, "onRuleStatusChange: error=%s, rule: %s".format(error.toString(), rule))
            ToastUtils.showToast(ccActivity!!, "%s".format(error.formatMessage()))
            // this.rule.enabled is only updated on success, so it still holds the value from
            // before the user's toggle.
            switchEnableRule.isChecked = this.rule.enabled // revert user choice
        }

        // Runs on both paths; with no configurations loaded the empty state replaces the now
        // visible empty list.
        hideLoader()
        if (configurations.isEmpty())
            showEmptyState()
    }

    override fun requestEnableRuleOnPatients(rule: CdssRule?) {
        super.requestEnableRuleOnPatients(rule)
        Logger2.info(tag, "onEnableRuleOnPatientsRequest: rule=%s".format(rule))
        copyingRule = true
        // A missing host or module returns silently; only a refused edit permission shows a toast.
        val host = ccActivity ?: return
        if (host.ccModule == null) return
        if (!host.canEdit()) {
            ToastUtils.showToast(ccActivity!!, getString(R.string.ui_setting_feature_unavailable))
            return
        }

        // rule!! throws if called with null, even though the parameter is nullable.
        val ruleId: Int = rule!!.ruleId
        val callback = MultiTypeHandler(17, this)
        Logger2.verbose(tag, "fetchPatientSelectableForRuleUpdates".format())
        // The callback is stored before the request is sent.
        selectedPatients = callback

        val ccModule: CCModule = ccActivity!!.ccModule ?: return
        val module = ccModule.serviceHolder!!.getModule("Domain") as DomainModule
        val patientIds = ArrayList<String>()
        // Every entry in the Domain module's patient list is cast to PatientData, and its ID goes
        // into the request.
        for (item in module.patients) {
            patientIds.add((item as PatientData).id)
        }
        // The request is built twice with the same arguments, once for the log and once to send.
        Logger2.verbose(
            ccModule.TAG,
            "getPatientsSelectableForRuleUpdate: %s".format(PatientsListRequest(patientIds, ruleId, 2).toXml())
        )
        (ccModule.serviceHolder!!.holder as DGMService).sendMessageAsync(
            PatientsListRequest(patientIds, ruleId, 2).toXml()
        )
    }

    override fun requestCopyRuleOnPatients(rule: CdssRule?) {
        super.requestCopyRuleOnPatients(rule)
        Logger2.info(tag, "onCopyRuleOnPatientsRequest: rule=%s".format(rule))
        copyingRule = false
        val host = ccActivity ?: return
        if (host.ccModule == null) return
        if (!host.canEdit()) {
            ToastUtils.showToast(ccActivity!!, getString(R.string.ui_setting_feature_unavailable))
            return
        }
        // The check uses the fragment's own rule, not the argument, and so does the copy request
        // below.
        if (!this.rule.visible) {
            ToastUtils.showToast(ccActivity!!, getString(R.string.ui_setting_copy_rule_unavailable))
            return
        }
        fetchSelectablePatientsForRuleCopy(this.rule.ruleId, MultiTypeHandler(17, this))
    }

    /**
     * Same patient guard as onCreateView but without the service-bound check.
     */
    override fun onDataRefresh() {
        Logger2.debug(tag, "onServiceBound: patient=%s".format(patientItem))

        val currentPatient = patientItem
        if (currentPatient != null && currentPatient.hasPatient() && currentPatient.patientId != null) {
            fetchConfigurations()
        }
        refreshRule()
    }

    override fun onResetRule(rule: CdssRule?) {
        super.onResetRule(rule)
        Logger2.verbose(tag, "onResetRuleToDefaultValues: rule: %s".format(rule))

        // ccActivity!! throws if the fragment is detached; permission is checked before the rule's
        // own state.
        if (!ccActivity!!.canEdit()) {
            ToastUtils.showToast(ccActivity!!, getString(R.string.ui_setting_feature_unavailable))
            return
        }

        // Both checked and valid must be true; otherwise a toast explains that the rule cannot be
        // reset.
        if (!this.rule.checked || !this.rule.valid) {
            ToastUtils.showToast(ccActivity!!, getString(R.string.grid_rule_invalid_rule))
            return
        }

        val ccModule: CCModule = ccActivity?.ccModule ?: return

        val ruleId: Int = this.rule.ruleId
        // The patient ID is read without the hasPatient check used elsewhere; patientItem!! throws
        // when no patient is set.
        val patientId: String = this.patientItem!!.patientId

        Logger2.verbose(ccModule.TAG, "setRuleToDefault: rule_id: %d, patientId: %s".format(ruleId, patientId))

        (ccModule.serviceHolder!!.holder as DGMService).sendMessageAsync(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientRule><RuleID>%d</RuleID><PatientID>%s</PatientID></PatientRule></Body></MobileMessage>".format(
                "ZENTALIN", "ZentaLinManager", "SetPatientRuleToDefault_RQ", ruleId, patientId
            )
        )
    }

    /**
     * Called with the reply to the reset request; a null error means success.
     */
    override fun onRequestSucceeded(error: ServerError?) {

        Logger2.verbose(tag, "onSetPatientRuleToDefault: error=%s".format(error))

        val host = ccActivity
        if (host != null) {
            // get message to show the user
            val errorMessage: String? = if (error != null) {
                error.formatMessage()
            } else {
                // Null if the fragment is no longer attached, and the toast then receives null.
                activity?.getString(R.string.ui_success_operation)
            }

            // notify the user
            ToastUtils.showToast(host, errorMessage)
        }

        // close on success
        if (error == null) {
            // Only a successful reply leaves the screen; after an error the user stays here with
            // the message shown.
            ccActivity?.onBackPressed()
        }
    }

}
