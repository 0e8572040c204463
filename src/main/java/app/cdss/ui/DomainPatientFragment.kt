/*
 * Shows one patient's entry through `ruleLoader` and keeps that view in step with service events.
 * The view is either an anonymised item view or a formatted patient view. `setDomainItem` stores
 * the shared `patientItem`. Most callbacks return early while it is null. `onResume` attaches
 * `refreshListener` to the loader and `onPause` detaches it, and callbacks that rebuild the loader
 * re-attach it only while resumed. `onComplete` either reports a patient that is no longer active
 * or reloads the list of an open `PatientSelectDialog`.
 */
package app.cdss.ui

import app.archive.Logger2
import app.cynelio.domain.DispatchRunnable
import app.cynelio.domain.EventDispatcher
import app.model3.EntryWrapper
import app.zentalin.ui.DatePickerViewHolder
import app.zentalin.ui.PatientSelectDialog
import app.vitals.row.CallbackDispatcher
import app.carousel.TaskRunnable
import app.error.ServerError
import app.util.ToastUtils
import core.PatientData
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import core.BedInfo
import core.DomainItemContainer

open class DomainPatientFragment : RuleFragment() {

    var patientItem: EntryWrapper? = null
    private val tag = DomainPatientFragment::class.java.simpleName

    /**
     * Created once per fragment. It stays attached to `ruleLoader` only between `onResume` and
     * `onPause`.
     */
    val refreshListener = EventDispatcher(11, this)


    fun updatePatientFormat() {
        // The `!!` chain throws if the activity, helper or service is null. Callers check
        // `ruleLoader` and `patientItem` but not these.
        val isAnonimize = ccActivity!!.serviceHelper!!.service!!.isAnonymized()
        Logger2.debug(tag, String.format("updatePatientFormat: anonimize=%s", isAnonimize))
        // When anonymised, only the item is shown, with its flag forced to true. Otherwise the
        // activity's `patientFormat` is applied.
        if (isAnonimize) {
            ruleLoader?.showItem(patientItem?.item, true)
        } else {
            ruleLoader?.showPatient(
                    context,
                    ccActivity?.patientFormat, DomainItemContainer(patientItem?.item))
        }
    }

    final override fun onPause() {
        // Detaching before `super.onPause()` stops the loader from calling into a fragment that is
        // no longer resumed.
        ruleLoader?.refreshListener = null
        super.onPause()
    }

    final override fun onResume() {
        super.onResume()

        // `refreshIndications` reads the service's module registry, so it runs only once the
        // service is bound.
        if (ccActivity != null && ccActivity!!.serviceHelper.serviceBound)
            refreshIndications()

        ruleLoader?.refreshListener = refreshListener
    }

    final override fun onSelectionCleared() {
        Logger2.verbose(tag, String.format("onPatientFormatChange"))
        if (ruleLoader != null && patientItem != null)
            updatePatientFormat()
    }

    final override fun onLoadingChanged(isLoading: Boolean) {
        if (ruleLoader == null || patientItem == null)
            return
        if (isLoading)
            ruleLoader?.showItem(patientItem?.item, isLoading)
        else
            ruleLoader?.showPatient(
                    context,
                    ccActivity?.patientFormat, DomainItemContainer(patientItem?.item))
    }

    final override fun onError(patientId: String?) {
        if (patientItem?.patientId == patientId) {
            // The loader is rebuilt from the current view. If not resumed, `onResume` attaches the
            // listener later.
            ruleLoader = DatePickerViewHolder(view)
            if (isResumed) ruleLoader?.refreshListener = refreshListener
            updatePatientFormat()
        }
    }

    final override fun onModuleLoaded(bedInfo: BedInfo?) {
        // Patients without a bed are ignored. Otherwise the event applies only when the bed ids
        // are equal.
        if (patientItem == null || !patientItem!!.hasBed())
            return

        if (patientItem?.getBedId() == bedInfo?.id) {
            ruleLoader = DatePickerViewHolder(view)
            if (isResumed) ruleLoader?.refreshListener = refreshListener
            updatePatientFormat()
        }
    }

    /**
     * The server's answer to a request for the patients selectable for the rule: the patients it
     * does not list are left out of the picker, whose choice goes to the callback of the request.
     */
    fun onPatientsSelectable(patientIds: ArrayList<*>, error: ServerError?) {
        // Returns without any message when no listener or activity is present. A server error
        // shows a toast and opens no dialog.
        val listener = selectedPatients ?: return
        val activity = ccActivity ?: return
        if (error != null) {
            ToastUtils.showToast(activity, error.formatMessage())
            return
        }
        // Example: the domain module holds patients A, B and C, and the server lists A and C. Then
        // `leftOut` is [B]. Each patient is cast to `PatientData`.
        val leftOut = ArrayList<String?>()
        for (patient in activity.serviceHelper.getDomainModule().patients)
            if (!patientIds.contains((patient as PatientData).id)) leftOut.add(patient.id)
        activity.showPatientSelectDialog(patientItem!!, leftOut, PatientSelectDialog.defaultMode, listener)
    }

    fun setDomainItem(objItem: EntryWrapper?) {
        Logger2.verbose(tag, String.format("setCCDomainItem: item=%s", objItem))
        this.patientItem = objItem
    }

    override fun onComplete() {
        Logger2.verbose(tag, String.format("onDomainRefresh: {%s}", javaClass.simpleName))

        if (ccActivity == null || patientItem == null)
            return
        val domainModule = ccActivity!!.ccModule!!.serviceHolder!!.getModule("Domain") as DomainModule
        // `isDomainItemInvalidated` asks the domain module, looked up by name, whether the current
        // item is still valid.
        val isItemInvalidated = domainModule.isDomainItemInvalidated(patientItem!!.item)
        Logger2.info(tag, String.format("onDomainRefresh: isDomainItemInvalidated=%s", isItemInvalidated))
        val dialog = ccActivity?.dialog as? PatientSelectDialog
        if (isItemInvalidated) {
            // A dialog is dismissed only if it is a `PatientSelectDialog` and is showing. Then the
            // OK dialog is shown, and the return skips the list reload.
            if (dialog != null && ccActivity?.dialog != null && ccActivity?.dialog!!.isShowing)
                ccActivity?.dialog?.dismiss()
            ccActivity!!.connectionHelper.showOkDialog(
                    getString(R.string.msg_patient_not_active), CallbackDispatcher(17, this))

            return
        }
        if (dialog != null) {
            // reload the patient list of the open dialog
            val size = dialog.selectedPatients.size
            dialog.selectedPatients.clear()
            dialog.selectedPatients.addAll(dialog.loadPatients(dialog.currentPatient))
            Logger2.debug(dialog.TAG, String.format("refreshPatients: items before: %d, after: %d",
                    size, dialog.selectedPatients.size))
            // The list is replaced first. The follow-up task is then posted to the recycler view's
            // queue.
            dialog.patientsRecyclerView.post(TaskRunnable(6, dialog))
        }
    }

    final override fun onPatientSelected(indicatorId: Int, patientRef: String) {
        // Patient ids are compared ignoring case. Events for other patients are dropped.
        if (patientItem == null || !patientItem!!.patientId.equals(patientRef, true)) return
        // If the activity is detached, `activity?` skips the dispatch entirely.
        activity?.runOnUiThread(DispatchRunnable(indicatorId, 1, this))
    }

    fun refreshIndications() {
        if (patientItem != null && ccActivity != null) { // service is bound here
            // Returns quietly when the module is missing or is not an `INModule`.
            val inModule = ccActivity!!.serviceHelper.service.moduleRegistry!!.getModule("INDICATIONSMOBILE") ?: return
            if (inModule !is INModule)
                return
            val indicatorId = inModule.getMaxIndicationLevel(patientItem!!.patientId)
            // Routing through `onPatientSelected` applies the same patient id check and UI-thread
            // dispatch.
            onPatientSelected(indicatorId, patientItem!!.patientId)
        }
    }
}
