/*
 * Base fragment for rule screens hosted by a CCActivity, which it caches in onAttach and clears in
 * onDestroy and onDetach. On each resume it has the host rebuild the options menu, and it picks
 * the menu resource from the concrete fragment type. Menu selections go to open hooks such as
 * onResetRule and requestCopyRuleOnPatients, which only log here, so subclasses supply the real
 * behaviour. fetchSelectablePatientsForRuleCopy stores the caller's callback and sends an XML
 * patient-list request through the service, and the empty callbacks below are the overridable
 * endpoints for server results.
 */
package app.cdss.ui

import core.PatientData
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.cdss.ActionCallback
import app.cdss.messages.PatientsListRequest
import app.cdss.model.DeviceAssignment
import app.cdss.model.CdssRule
import app.zentalin.ui.DatePickerViewHolder
import app.clicks.DispatchingCallback
import app.dialog.ResultCallback
import app.error.ServerError
import app.prefs.AppPreferences
import app.fennelia.ui.DispatchListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import core.BedInfo
import settings.QuareriaSettings

open class RuleFragment : Fragment(), ActionCallback {
    lateinit var rule: CdssRule
    private val tag = RuleFragment::class.java.simpleName
    var optionsMenu: Menu? = null
    /**
     * Holds the callback passed to fetchSelectablePatientsForRuleCopy; nothing in this class reads
     * it, and it is protected so subclasses can.
     */
    protected var selectedPatients: ResultCallback? = null
    protected var listener: DispatchingCallback? = null
    var ccActivity: CCActivity? = null
    var ruleLoader: DatePickerViewHolder? = null

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException when the fragment is attached to any host that is not
        // a CCActivity.
        ccActivity = context as CCActivity
    }

    final override fun onDestroy() {
        super.onDestroy()
        // After this, methods that dereference ccActivity with !!, such as showConfirmation, throw
        // NullPointerException.
        ccActivity = null
    }

    final override fun onDetach() {
        super.onDetach()
        ccActivity = null
    }

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger2.verbose(tag, String.format("onCreateOptionsMenu: menu=%s", menu))
        // Without a host nothing is inflated or tinted, but the menu is still kept in optionsMenu.
        if (ccActivity != null) {
            // The type checks run in order and only the first match inflates, so a fragment
            // passing both of the first two checks gets only rule_config.
            if (this is RuleConfigurationsFragment2) {
                inflater.inflate(R.menu.rule_config, menu);
            } else if (this is RuleConfigurationsFragment) {
                inflater.inflate(R.menu.rule, menu);
            } else if (this is DomainItemsFragment) {
                inflater.inflate(R.menu.domain_items_menu, menu);
                val preferences =
                    AppPreferences.getInstance(ccActivity)
                // Shown without preferences, or when auto-enable is off and the rights mode is not 1
                val bVisible = preferences == null ||
                    preferences.getAutoEnableMyPatients() != "1" &&
                    QuareriaSettings.getInstance(ccActivity).userRightsMode != 1
                // Because && binds before ||, an auto-enable value of "1" hides myPatients
                // whatever the rights mode, while "0" with rights mode 2 shows it and "0" with
                // mode 1 hides it.
                val nSize = menu.size()
                for (i in 0 until nSize) {
                    val item = menu.getItem(i)
                    if (item.getItemId() == R.id.myPatients) {
                        item.setVisible(bVisible)
                    }
                }
            }
            ccActivity!!.tintMenuIcons(menu)
            optionsMenu = menu
        } else {
            optionsMenu = menu
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.verbose(tag, String.format("onOptionsItemSelected: item=%s", item))
        when (item.getItemId()) {
            // Reading the lateinit rule throws UninitializedPropertyAccessException if it was
            // never assigned before a reset, copy or enable item is tapped.
            R.id.rule_reset_rule -> onResetRule(rule)
            R.id.rule_reset_configuration -> onResetConfiguration()
            R.id.rules_copy_on_all_patients -> requestCopyRuleOnPatients(rule)
            R.id.rules_enable_on_patient -> requestEnableRuleOnPatients(rule)
            R.id.myPatients -> MyPatientsActivity.openSetupScreen(getActivity())
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        // Rebuilding the menu on every resume re-evaluates the myPatients visibility against the
        // current preferences.
        if (getActivity() != null) getActivity()!!.supportInvalidateOptionsMenu()
    }

    override fun onError(errorString: String?) {
    }

    override fun onComplete() {
    }


    override fun onModuleLoaded(bed: BedInfo?) {
    }

    override fun refresh() {
    }

    open fun onDataRefresh() {
    }

    /**
     * A null error counts as success and shows the bulk-configs-sent message; otherwise the
     * error's formatted message is shown with no listener.
     */
    open fun showConfirmation(error: ServerError?) {
        if (error == null) {
            // The !! throws if the fragment has no host or the host has no connectionHelper.
            val dialogManager = ccActivity?.connectionHelper!!
            val msg: String? = getActivity()!!.getString(R.string.status_bulk_configs_sent)
            dialogManager.showOkDialog(
                msg,
                DispatchListener(17, this)
            )
        } else {
            ccActivity?.connectionHelper!!.showOkDialog(error.formatMessage(), null)
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Input Dispatcher
    //////////////////////////////////////////////////////////////////////////////
    open fun requestCopyRuleOnPatients(rule: CdssRule?) {
        Logger2.info(tag, String.format("onCopyRuleOnPatientsRequest: rule=%s", rule))
    }

    open fun requestEnableRuleOnPatients(rule: CdssRule?) {
        Logger2.info(tag, String.format("onEnableRuleOnPatientsRequest: rule=%s", rule))
    }

    open fun onResetRule(rule: CdssRule?) {
        Logger2.info(tag, String.format("onResetRuleToDefaultValues: rule=%s", rule))
    }

    open fun onResetConfiguration() {
        Logger2.info(tag, String.format("onResetConfigurationToDefaultValues"))
    }

    /**
     * Sends the IDs of every patient in the Domain module together with moduleRuleID; nothing is
     * returned, and callback is only stored in selectedPatients. If the host has no ccModule
     * nothing is sent, but a missing host throws.
     */
    fun fetchSelectablePatientsForRuleCopy(moduleRuleID: Int, callback: ResultCallback?) {
        val text = String.format("fetchPatientSelectableForRuleCopy")
        Logger2.verbose(tag, text)
        selectedPatients = callback

        ccActivity!!.ccModule?.let {
            val domainModule: DomainModule =
                (it.serviceHolder!!.getModule("Domain")) as DomainModule
            val arrPatients = ArrayList<String?>()
            // patients!! throws if the Domain module has no patient list, and each entry must be a
            // PatientData or the cast throws.
            for (patient in domainModule.patients!!) {
                arrPatients.add((patient as PatientData).id)
            }
            // The request is built and serialized once for this log line and again for sending.
            Logger2.verbose(
                it.TAG,
                String.format(
                    "getPatientsSelectableForRuleCopy: %s",
                    PatientsListRequest(arrPatients, moduleRuleID, 1).toXml()
                )
            )

            (it.serviceHolder!!.holder as DGMService)
                .sendMessageAsync(
                    PatientsListRequest(
                        arrPatients,
                        moduleRuleID,
                        1
                    ).toXml()
                )
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Callback
    ////////////////////////////////////////////////////////////////////////////////
    open fun onPatientSelectionChanged(moduleRuleID: Int, arrPatientID: ArrayList<*>, error: ServerError?) {}
    /**
     * This and the following callbacks do nothing by default, so a subclass overrides only those
     * it needs.
     */
    open fun onConfigurationsUpdated(configurations: ArrayList<*>, error: ServerError?) {}
    open fun onRulesLoaded(rules: ArrayList<*>, error: ServerError?) {}
    open fun onRuleConfigured(config: DeviceAssignment?, error: ServerError?) {}
    open fun onRuleSaved(rule: CdssRule, error: ServerError?) {}
    open fun onSelectionCleared() {}
    open fun onPatientsUpdated(patient: ServerError?) {}
    open fun onRequestSucceeded(error: ServerError?) {}
    open fun onRequestFailed(error: ServerError?) {}
    open fun onLoadingChanged(loading: Boolean) {}
    open fun onPatientSelected(patientRule: Int, patientRef: String) {}
    open fun onPatientsSelectedForRule(moduleRuleID: Int, successCode: Boolean, arrPatientID: ArrayList<*>, error: ServerError?) {}
    open fun onNotifyRuleEdited(newRule: Int) {
        Logger2.verbose(tag, String.format("onNotifyRuleEdited"))
    }
}
