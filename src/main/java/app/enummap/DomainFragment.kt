/*
 * Keeps one patient's view in step with the hosting activity by reacting to format, anonymization,
 * domain-refresh, patient-id and bed changes. Most callbacks drop cases that do not concern this
 * fragment's patientItem and then call updatePatientFormat. That method reads the anonymization
 * flag from the activity's service and either shows the bare item or renders it with the
 * activity's patient format. onAnonymizeChanged takes the flag it is given instead. A domain
 * refresh first asks the Domain module whether the item was invalidated; if it was, a
 * communication-error message is shown and nothing is redrawn.
 */
package app.enummap

import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.zentalin.ui.DatePickerViewHolder
import domain.ValueFormatterAdapter
import app.fennelia.ui.CallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import core.BedInfo
import core.DomainItemContainer

open class DomainFragment : PatientFragmentBase() {
    var formatListener: DatePickerViewHolder? = null
    private val TAG: String
    var patientItem: ValueFormatterAdapter? = null

    init {
        this.TAG = DomainFragment::class.java.getSimpleName()
    }

    final override fun onPatientFormatChange() {
        Logger2.verbose(this.TAG, String.format("onPatientFormatChange"))
        if (this.formatListener != null && this.patientItem != null) {
            updatePatientFormat()
        }
    }

    /**
     * Uses the passed flag directly rather than reading it again from the service as
     * updatePatientFormat does.
     */
    final override fun onAnonymizeChanged(anonymized: Boolean) {
        if (this.formatListener != null && this.patientItem != null) {
            if (anonymized) {
                this.formatListener!!.showItem(this.patientItem!!.item, anonymized)
            } else {
                this.formatListener!!.showPatient(
                    getContext(), this.activity?.patientFormat,
                    DomainItemContainer(this.patientItem!!.item)
                )
            }
        }
    }

    final override fun onDomainRefresh() {
        Logger2.verbose(this.TAG, String.format("onDomainRefresh: {%s}", javaClass.simpleName))
        if (this.activity != null && this.patientItem != null) {
            // The !! chain throws NullPointerException if the module, its service holder or the
            // "Domain" module is missing, and nothing here catches it.
            val isInvalidated = (
                    (this.activity!!.module!!
                        .serviceHolder!!
                        .getModule("Domain") as DomainModule?)!!
                ).isDomainItemInvalidated(
                    this.patientItem!!.item
                )
            SavedStateHelpers.logInfo(
                "onDomainRefresh: isDomainItemInvalidated=%s", 1,
                this.TAG, arrayOf<Any?>(isInvalidated)
            )
            // Returning here leaves the previous rendering on screen, so the view is redrawn only
            // while the item is still valid.
            if (isInvalidated) {
                this.activity!!.connectionHelper.showMessage(
                    this.getString(R.string.communication_error),
                    CallbackDispatcher(27, this)
                )
                return
            }
            if (this.formatListener != null && this.patientItem != null) {
                updatePatientFormat()
            }
        }
    }

    /**
     * A null patientItem yields null, which never equals the non-null patientId, so only changes
     * to this fragment's own patient trigger a redraw.
     */
    final override fun onPatientIdChanged(patientId: String) {
        val patientId2 = this.patientItem?.getPatientId()
        if (patientId2 == patientId) {
            updatePatientFormat()
        }
    }

    /**
     * hasBed is null when patientItem is null, so nothing happens. The bed ids are compared only
     * for a patient that has a bed.
     */
    final override fun onBedInfoChanged(bedInfo: BedInfo) {
        val hasBed = this.patientItem?.hasBed()
        if (hasBed != null) {
            if (hasBed) {
                if (this.patientItem!!.getBedId() == bedInfo.id) {
                    updatePatientFormat()
                }
            }
        }
    }

    /**
     * Does nothing while detached. patientItem is not checked here, so a null item can be passed
     * on to the listener.
     */
    fun updatePatientFormat() {
        if (this.activity != null) {
            val anonymize = this.activity!!.serviceHelper.service.isAnonymized()
            Logger2.debug(this.TAG, String.format("updatePatientFormat: anonimize=%s", anonymize))
            // Under anonymization only the raw item is shown, and both branches return so the
            // patient format is never applied.
            if (anonymize) {
                if (this.formatListener != null) {
                    this.formatListener!!.showItem(this.patientItem?.item, true)
                    return
                }
                return
            }
            if (this.formatListener != null) {
                this.formatListener!!.showPatient(
                    this.getContext(),
                    activity!!.patientFormat,
                    DomainItemContainer(this.patientItem?.item)
                )
            }
        }
    }
}
