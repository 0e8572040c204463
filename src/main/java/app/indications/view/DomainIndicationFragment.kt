/*
 * Extends the base indication fragment with a selected alarm list item and a date/patient view
 * holder, and redraws that holder when domain, anonymization or patient events arrive.
 * onDomainRefresh asks the DomainModule whether the selected item's domain item was invalidated:
 * if so it shows an OK dialog wired to a CommandDispatcher, otherwise it refreshes the holder.
 * Refreshes go through updatePatientFormat, which shows the bare item when the service reports
 * anonymization and the patient text in the activity's patient format otherwise. Nothing is drawn
 * while dataView is null, and onDomainRefresh also stops early while no item is selected.
 */
package app.indications.view

import app.alarm.AlarmListItem
import app.archive.Logger2
import app.zentalin.ui.DatePickerViewHolder
import app.dispatch.CommandDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import core.BedInfo
import core.DomainItemContainer

/**
 * Base class for the domain dependent indication fragments
 */
open class DomainIndicationFragment : IndicationBaseFragment() {
    /**
     * Tag used in logger
     */
    val logTag: String = DomainIndicationFragment::class.java.simpleName

    /**
     * The alarm list item whose indications are shown; it is null until assigned, and the event
     * handlers below check it before drawing.
     */
    @JvmField
    var selected: AlarmListItem? = null

    /**
     * Used to display the date and its format
     */
    protected var dataView: DatePickerViewHolder? = null

    /* *****************************************************************************
	 * EventListener
	 ******************************************************************************/

    override fun onDomainRefresh() {
        var log: String = String.format("onDomainRefresh: {%s}", javaClass.simpleName)
        Logger2.verbose(logTag, log)

        // Without an attached activity or a selected item there is nothing to validate, so the
        // refresh is ignored.
        if (activity == null || selected == null) {
            return
        }

        val domain = activity!!.indicationsModule!! // This fragments should live in INActivity. So this should not be null

        // Avoid the domain is refreshed and the domain item of this indication is invalidated or updated
        val invalidated: Boolean = (domain.serviceHolder!!
            .getModule("Domain") as DomainModule).isDomainItemInvalidated(selected!!.item)

        log = String.format("onDomainRefresh: isDomainItemInvalidated=%s", invalidated)
        Logger2.verbose(logTag, log)

        // An invalidated item only gets an OK dialog, whose confirmation is routed through a
        // CommandDispatcher bound to this fragment; the holder is not redrawn in that case.
        if (invalidated) {
            activity!!.connectionHelper.showOkDialog(
                getString(R.string.domain_domainitem_invalid),
                CommandDispatcher(
                    23,
                    this@DomainIndicationFragment
                )
            )
        } else {
            if (dataView != null && selected != null) {
                updatePatientFormat()
            }
        }
    }

    /**
     * A value of true shows the item in anonymized form; false rebuilds the patient text from the
     * activity's current patient format.
     */
    override fun onAnonymizeChange(value: Boolean) {
        // Update formatted date if anonymized is enabled
        if (dataView != null && selected != null) {
            if (value) {
                dataView!!.showItem(selected!!.item, value)
            } else {
                dataView!!.showPatient(context, activity?.patientFormat, DomainItemContainer(selected!!.item))
            }
        }
    }

    override fun onPatientFormatChange() {
        Logger2.verbose(logTag, String.format("onPatientFormatChange"))

        if (dataView != null && selected != null) {
            updatePatientFormat()
        }
    }

    /**
     * Refreshes only when the changed unique id equals the selected item's patient id; with no
     * selection the comparison is false and nothing happens.
     */
    override fun onPatientChanged(uniqueId: String) {
        if (selected?.patientId == uniqueId) {
            updatePatientFormat()
        }
    }

    /**
     * Update the patient name or bed id according to the patient format
     */
    protected fun updatePatientFormat() {
        if (activity == null) return

        // Anonymization is read from the service on every call rather than cached, so the service
        // must be bound here because it is dereferenced with !!.
        val isAnonymized: Boolean = activity!!.serviceHelper.service!!.isAnonymized()
        Logger2.debug(logTag, String.format("updatePatientFormat: anonimize=%s", isAnonymized))

        if (isAnonymized) {
            if (dataView != null) {
                dataView!!.showItem(selected?.item, true)
            }
        } else {
            if (dataView != null) {
                dataView!!.showPatient(context, activity!!.patientFormat, DomainItemContainer(selected?.item))
            }
        }
    }

    /**
     * Bed updates matter only when the selected item has a bed and its bedId equals the updated
     * patient's id.
     */
    override fun onPatientUpdated(patient: BedInfo) {
        if (selected != null && selected!!.hasBed()) {
            if (selected?.bedId == patient.id) {
                updatePatientFormat()
            }
        }
    }
}
