/*
 * Base for patient fragments that keeps the current patient and a PatientHeader notifier in step
 * with service events. Domain refresh, bed info, patient edit, anonymize and format callbacks each
 * redraw the header in one of two ways. When anonymized, it shows the raw item; otherwise it shows
 * the patient formatted with the activity's patientFormat. Some callbacks instead show an OK
 * dialog when the Domain module reports the patient's item invalidated. The header's
 * refreshListener is attached only while the fragment is resumed. onResume also loads the
 * indication level once the service is bound.
 */
package app.vitals.datasets

import android.content.Context
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.DispatchRunnable
import app.callbacks3.UiCallback
import app.chart.DispatchListener
import app.listeners2.CallbackDispatcher
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import core.BedInfo
import core.DomainItemContainer

abstract class VitalsBaseFragment3 : BasePatientListFragment() {

    /**
     * Recreated from the fragment view in onError and onModuleLoaded; while it is null, the redraw
     * methods do nothing.
     */
    var notifier: PatientHeader? = null

    //region - Variables -

    val tag2: String = VitalsBaseFragment3::class.java.simpleName

    /**
     * Read by almost every callback here; when it is null at onServiceBound, the host activity is
     * finished.
     */
    var currentPatient: DomainItemContainer? = null

    /**
     * This listener is attached to notifier.refreshListener only between onResume and onPause.
     */
    val refreshListener = DispatchListener(
        2, this,
    )

    var pendingMessage = ""

    /**
     * Shows an OK dialog when the Domain module reports the current patient's item as invalidated;
     * it only logs a warning when the activity or the patient is null.
     */
    final override fun onComplete() {
        super.onComplete()

        val activity = vtActivity
        if (activity != null) {
            val patient = currentPatient
            if (patient != null) {
                SavedStateHelpers.logInfo("onDomainRefresh: current bed: %s", 1, tag2, arrayOf<Any?>(patient.item))
                val vTModule = vtActivity!!.vtModule!!
                val domainModule = vTModule.serviceHolder!!.getModule("Domain") as DomainModule
                val needToNotify = domainModule.isDomainItemInvalidated(currentPatient!!.item)
                SavedStateHelpers.logInfo("onDomainRefresh: bolNeedToNotify=%s", 1, tag2, arrayOf<Any?>(needToNotify))
                if (needToNotify) {
                    val baseActivity = vtActivity
                    if (baseActivity != null) {
                        val string = getString(2131952496)
                        val callback = UiCallback(2, this)
                        baseActivity.connectionHelper.showOkDialog(string, callback)
                    }
                }
                // Returning here limits the warning below to the cases where the activity or the
                // patient is null.
                return
            }
        }
        Logger2.warn(tag2, "onDomainRefresh: WARN: activity or patient is null!")
    }

    /**
     * Runs the same invalidation check as onComplete, but only for a patient whose item has a bed
     * with a non-empty id; a missing patient ends the activity instead.
     */
    override fun onServiceBound() {
        Logger2.debug(tag2, "onServiceBound")
        if (vtActivity == null) {
            Logger2.warn(tag2, "onServiceBound: WARN: activity is null!")
            return
        }
        SavedStateHelpers.logInfo(
            "checkAndNotifyCurrentInvalidDomainItem: current domain item: %s", 1, tag2,
            arrayOf<Any?>(currentPatient?.item),
        )
        val patient = currentPatient
        if (patient != null) {
            val item = patient.item
            if (item != null && item.hasBed()) {
                val bed = patient.item.bed
                if (bed != null) {
                    val bedId = bed.id
                    // A null or empty bed id skips the invalidation check entirely.
                    if (bedId != null && bedId.length != 0) {
                        val domainModule = vtActivity?.vtModule?.serviceHolder?.getModule("Domain") as DomainModule
                        if (domainModule.isDomainItemInvalidated(patient.item)) {
                            val activity = vtActivity
                            if (activity != null) {
                                val callbackDispatcher = activity.connectionHelper
                                val str = getString(2131952496)
                                Logger2.verbose(tag2, "checkAndNotifyCurrentInvalidDomainItem_callback")
                                callbackDispatcher.showOkDialog(str, CallbackDispatcher(
                                    2, this,
                                ))
                            }
                        }
                    }
                }
            }
        }
        // Checked after the invalidation step, so a missing patient logs a warning and finishes
        // the activity.
        if (currentPatient == null) {
            Logger2.warn(tag2, "onServiceBound: WARN: missing patient ref!")
            val activity = vtActivity
            if (activity != null) {
                activity.finish()
            }
        }
    }

    /**
     * The anonymize value is only logged; the method always asks for the same OK dialog, with text
     * read from the context, when the activity and its connectionHelper exist.
     */
    final override fun setAnonymizeEnabled(
        anonymize: Boolean,
    ) {
        val message = String.format("onVTManageUnpublishedChange:: mangeUnpublished %s", anonymize)
        Logger2.verbose(tag2, message)
        val activity = vtActivity
        if (activity != null) {
            val callbackDispatcher = activity.connectionHelper
            if (callbackDispatcher != null) {
                val context : Context? = context
                val str = context?.getString(2131952355)
                val callback = UiCallback(2, this)
                callbackDispatcher.showOkDialog(str, callback)
            }
        }
    }

    /**
     * Needs both a header and a patient. An anonymized state shows only the item; otherwise the
     * patient is formatted with the activity's patientFormat.
     */
    final override fun onAnonymizeStatusChange(anonymized: Boolean) {
        val formatted = String.format("onAnonymizeStatusChange: {%s}", this.javaClass.simpleName)
        Logger2.verbose(tag2, formatted)
        val patientNotifier = notifier
        if (patientNotifier != null) {
            val patient = currentPatient
            if (patient != null) {
                if (anonymized) {
                    patientNotifier.showItem(patient.item, anonymized)
                } else {
                    val context = this@VitalsBaseFragment3.context
                    val activity = vtActivity!!
                    patientNotifier.showPatient(context, activity.patientFormat, DomainItemContainer(currentPatient?.item))
                }
            }
        }
    }

    /**
     * The argument is compared case-insensitively with the current patient's id, and only a match
     * rebuilds and redraws the header.
     */
    final override fun onError(str : String?) {
        val format = String.format("onPatientEdited: patientID=%s", str)
        Logger2.verbose(tag2, format)
        if (vtActivity == null) {
            Logger2.warn(tag2, "onPatientEdited: WARN! Missing activity!")
            return
        }
        val currentPatient = currentPatient
        if (currentPatient != null && currentPatient.item.hasPatient() && currentPatient.item.patient.id.equals(str, true)) {
            notifier = PatientHeader(view)
            // Attaching only while resumed keeps a header rebuilt during pause from holding the
            // listener; onResume attaches it later.
            if (isResumed) notifier?.refreshListener = refreshListener
            val activity = vtActivity!!
            if (activity.serviceHelper.service.isAnonymized()) {
                val patientEditedNotifier = notifier
                if (patientEditedNotifier != null) {
                    patientEditedNotifier.showItem(currentPatient.item, vtActivity!!.serviceHelper.service.isAnonymized())
                    return
                }
            } else {
                val patientEditedNotifier = notifier
                if (patientEditedNotifier != null) {
                    val context = context
                    val hostActivity = vtActivity!!
                    patientEditedNotifier.showPatient(context, hostActivity.patientFormat, DomainItemContainer(currentPatient.item))
                }
            }
        }
    }

    /**
     * Needs a current patient, an activity and an INDICATIONSMOBILE module of type INModule; the
     * patient's maximum indication level is then passed to refreshIndicationItem.
     */
    fun loadIndications() {
        val patient = currentPatient
        if (patient != null) {
            val activity = vtActivity
            if (activity != null) {
                val module = activity.serviceHelper.service.moduleRegistry!!.getModule("INDICATIONSMOBILE")
                if (module != null && module is INModule) {
                    val patientRef = patient.patientId
                    val maxIndicationLevel = module.getMaxIndicationLevel(patient.patientId)
                    refreshIndicationItem(maxIndicationLevel, patientRef)
                }
            }
        }
    }

    /**
     * Unlike onError, this rebuilds the header on any bed update, as long as the fragment has a
     * view.
     */
    final override fun onModuleLoaded(moduleLoaded: BedInfo?) {
        val format = String.format("onBedInfoUpdate: bed=%s", moduleLoaded)
        Logger2.verbose(tag2, format)
        if (vtActivity == null) {
            Logger2.warn(tag2, "onBedInfoUpdate: WARN! Missing activity!")
            return
        }
        val view = view
        if (view != null) {
            notifier = PatientHeader(view)
            if (isResumed) notifier?.refreshListener = refreshListener
            val anonymized = vtActivity!!.anonymized
            if (anonymized) {
                val patientNotifier = notifier
                if (patientNotifier != null) {
                    // currentPatient may be null here, so the header can receive a null item.
                    patientNotifier.showItem(currentPatient?.item, vtActivity!!.anonymized)
                    return
                }
            } else {
                val patientNotifier = notifier
                if (patientNotifier != null) {
                    val context = context
                    val hostActivity = vtActivity!!
                    patientNotifier.showPatient(context, hostActivity.patientFormat, DomainItemContainer(currentPatient?.item))
                }
            }
        }
    }

    /**
     * Ignores results for any patient other than the current one, compared case-insensitively.
     * runOnUiThread runs the DispatchRunnable at once when already on the UI thread and posts it
     * otherwise.
     */
    fun refreshIndicationItem(indicationCode: Int, patientRef: String) {
        val domainItemContainer = currentPatient
        if (domainItemContainer != null) {
            if (domainItemContainer.patientId.equals(patientRef, true)) {
                val activity = activity
                if (activity != null) {
                    val dispatchRunnable = DispatchRunnable(indicationCode, 4, this)
                    activity.runOnUiThread(dispatchRunnable)
                }
            }
        }
    }

    /**
     * Clearing the listener before super.onPause stops the header from calling back into a
     * fragment that is no longer resumed.
     */
    override fun onPause() {
        val patientNotifier = notifier
        if (patientNotifier != null) {
            patientNotifier.refreshListener = null
        }
        super.onPause()
    }

    /**
     * Indications load here only if the service is already bound; the listener is reattached to
     * any existing header.
     */
    final override fun onResume() {
        super.onResume()
        val activity = vtActivity
        if (activity != null && activity.serviceHelper.serviceBound) {
            loadIndications()
        }
        val patientNotifier = notifier
        if (patientNotifier != null) {
            patientNotifier.refreshListener = refreshListener
        }
    }

    /**
     * Returns early without a header or a patient; otherwise redraws like onAnonymizeStatusChange,
     * but reads the anonymized state from the service.
     */
    final override fun onPatientFormatChange() {
        val formatted = String.format("onPatientFormatChange: {%s}", this.javaClass.simpleName)
        Logger2.verbose(tag2, formatted)
        if (notifier == null) {
            return
        }
        if (currentPatient == null) {
            return
        }
        val anonymized = vtActivity!!.serviceHelper.service.isAnonymized()
        if (anonymized) {
            val patientNotifier = notifier
            if (patientNotifier != null) {
                patientNotifier.showItem(currentPatient?.item, vtActivity!!.serviceHelper.service.isAnonymized())
                return
            }
        } else {
            val patientNotifier = notifier
            if (patientNotifier != null) {
                patientNotifier.showPatient(context, vtActivity!!.patientFormat, DomainItemContainer(currentPatient?.item))
            }
        }
    }
}
