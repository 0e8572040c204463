/*
 * Keeps the patient header in step for a diary screen that holds one domain item. The header
 * (dateView) is built when a matching patient or bed event arrives. Every redraw goes through
 * updatePatientFormat, which chooses an anonymized or full patient view based on the service.
 * refreshListener is attached to the header only while the fragment is resumed and is cleared in
 * onPause. Indication counts come from the indications module and are posted to the UI thread.
 */
package app.diary.ui

import app.archive.Logger2
import app.access.BarcodeCallbackHandler
import app.cynelio.domain.DispatchRunnable
import app.chart.DispatchListener
import app.error.ServerError
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import core.BedInfo
import core.DomainItemContainer

open class DiaryNoteFragment : BaseDomainFragment() {

    var domainItem: DomainItemContainer? = null
    var dateView: PatientHeader? = null
    val refreshListener = DispatchListener(17, this)
    private val tag = DiaryNoteFragment::class.java.simpleName

    /**
     * Does nothing until both header and item exist. While loading, the item is shown with the
     * loading flag; afterwards the full patient view is drawn with the activity's patientFormat.
     */
    final override fun onLoadingChanged(isLoading: Boolean) {
        val view = dateView
        val item = domainItem
        if (view == null || item == null) return

        if (isLoading) {
            view.showItem(item.item, isLoading)
        } else {
            view.showPatient(context, diaryActivity?.patientFormat, DomainItemContainer(item.item))
        }
    }

    final override fun onDataRefresh() {
        val message = String.format(
            "onPatientFormatChange {%s}",
            javaClass.simpleName
        )
        Logger2.verbose(tag, message)

        if (dateView != null && domainItem != null) {
            updatePatientFormat()
        }
    }

    /**
     * Rebuilds the header from the fragment's view when message equals the held item's patientId,
     * then redraws it.
     */
    final override fun onError(message: String?) {
        if (domainItem?.patientId == message) {
            dateView = PatientHeader(view)
            if (isResumed) dateView?.refreshListener = refreshListener
            updatePatientFormat()
        }
    }

    final override fun onModuleLoaded(bedInfo: BedInfo?) {
        // Matches only when the item has a bed and its bedId equals the given bed's id.
        if (domainItem?.hasBed() == true && domainItem?.bedId == bedInfo?.id) {
            dateView = PatientHeader(view)
            if (isResumed) dateView?.refreshListener = refreshListener
            updatePatientFormat()
        }
    }

    fun updateIndicationCount(indicationCount: Int, patientRef: String) {
        // patientCode is compared ignoring case, so "ab1" matches "AB1"; the count reaches the UI
        // thread only on a match.
        if (domainItem?.patientCode?.equals(patientRef, ignoreCase = true) == true) {
            activity?.runOnUiThread(DispatchRunnable(indicationCount, 6, this))
        }
    }

    override fun onPause() {
        dateView?.refreshListener = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Indications load only when the service is bound. The listener is put back after onPause
        // removed it.
        if (diaryActivity?.serviceHelper?.serviceBound == true) {
            loadIndications()
        }
        dateView?.refreshListener = refreshListener
    }

    final override fun onDiaryConfigurationChanged(error: ServerError?) {
        super.onDiaryConfigurationChanged(error)
        if (error != null) {
            val message = String.format(
                "onNotifyDiaryConfigurationChange:: error %s",
                error.formatMessage()
            )
            Logger2.verbose(tag, message)
        }

        val activity = diaryActivity as? DRActivity
        if (activity != null) {
            val dialogHelper = activity.connectionHelper
            dialogHelper?.showOkDialog(
                activity.getString(R.string.msg_diary_configuration_changed_please_sync_from_home),
                BarcodeCallbackHandler(9, this)
            )
        }
    }

    fun loadIndications() {
        // Returns without doing anything if there is no item or service. The count is used only if
        // the registry returns an INModule.
        val container = domainItem ?: return
        val service = diaryActivity?.serviceHelper?.service ?: return
        val module = service.moduleRegistry?.getModule("INDICATIONSMOBILE")
        if (module is INModule) {
            updateIndicationCount(module.getMaxIndicationLevel(container.patientCode), container.patientCode)
        }
    }

    fun updatePatientFormat() {
        // Requires activity, serviceHelper and service to be non-null; any null throws here.
        val anonymized = diaryActivity!!.serviceHelper!!.service!!.isAnonymized()
        Logger2.debug(tag, "updatePatientFormat: anonimize=$anonymized")

        val view = dateView
        val item = domainItem

        if (anonymized) {
            if (view != null) {
                view.showItem(item?.item, true)
            }
        } else if (view != null) {
            val context2 = context
            val patientFormat = diaryActivity?.patientFormat
            view.showPatient(context2, patientFormat, DomainItemContainer(item?.item))
        }
    }
}
