/*
 * Keeps a patient header view in step with the current domain item, which is stored through
 * setBMDomainItem. Format changes, auth results and an anonymized service pick between showItem
 * and showPatient. The allergy icon opens its dialog through DomainClickListener kind 0. A reload
 * prompt appears when the Domain module reports the item invalidated, or when an error arrives for
 * this patient. The indication level is read on resume and posted to the UI thread. The header's
 * refreshListener is attached only while resumed and cleared in onPause, and most callbacks return
 * early when headerView or domainItem is null.
 */
package app.cynelio.domain

import android.view.View
import app.cynelio.listeners.ImageHolder
import app.clicks.MultiTypeHandler
import app.dataset.details.CallbackHolder
import app.dispatch.CommandDispatcher
import app.error.ServerError
import app.archive.Logger2
import app.transfer.TransferQueue
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import core.BedInfo
import core.DomainItemContainer

open class DomainFragment : BaseBmFragment() {
    /**
     * The tag is taken from OrderDetailFragment's simple name, not from this class or a subclass.
     */
    val logTag: String = OrderDetailFragment::class.java.simpleName
    /**
     * Created once per fragment and reattached to each new header in onResume and onModuleLoaded.
     */
    val refreshListener = EventDispatcher(1, this)

    final override fun refreshOrders() {
        Logger2.verbose(logTag, String.format("onPatientFormatChange"))
        if (headerView === null || domainItem === null) return
        updatePatientFormat()
    }

    final override fun onComplete() {
        Logger2.verbose(
            logTag,
            String.format("onDomainRefresh: {%s}", javaClass.simpleName)
        )
        // bmModule, serviceHolder and the "Domain" module are dereferenced with !!, so any of them
        // being null throws once bmActivity and domainItem exist.
        if (bmActivity === null || domainItem == null) return
        val bm = bmActivity!!

        val registry = bm.bmModule!!.serviceHolder
        val module: DomainModule =
            registry!!.getModule("Domain") as DomainModule
        val invalidated: Boolean = module.isDomainItemInvalidated(domainItem!!.item)
        androidx.savedstate.SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, logTag, arrayOf<Any?>(invalidated))
        if (invalidated) {
            // The prompt appears only when the Domain module reports the current item invalidated;
            // otherwise the refresh does nothing.
            bmActivity!!.connectionHelper.showOkDialog(
                getString(R.string.refresh_patient_data),
                MultiTypeHandler(5, this)
            )
        }
    }

    override fun onAllergiesLoaded(allergies: java.util.ArrayList<*>, serverError: ServerError?) {
        val item = domainItem ?: return
        // The icon is shown only when the item has log entries, and each load installs a new click
        // listener carrying the current item.
        if (!item.logEntries.isEmpty()) {
            //show the allergies icon.
            headerView?.image?.visibility = 0
            val header = headerView
            if (header != null) {
                val cl: View.OnClickListener = DomainClickListener(0, this, item)
                header.image.setOnClickListener(cl)
            }
        } else {
            //hide the allergies icon.
            headerView?.image?.visibility = 8
        }
    }

    final override fun onAuthResult(success: Boolean) {
        if (headerView === null || domainItem == null) return
        // On success the full item is shown; on failure the header falls back to the activity's
        // patient format.
        if (success) {
            headerView?.showItem(domainItem!!.item, success)
        } else headerView?.showPatient(
            context,
            bmActivity?.patientFormat,
            DomainItemContainer(domainItem?.item)
        )
    }

    final override fun onError(patientId: String?) {
        // Both sides can be null, so a null domainItem with a null patientId also opens the
        // dialog, and bmActivity is then dereferenced with !!.
        if (domainItem?.getPatientId() == patientId) {
            bmActivity!!.connectionHelper?.showOkDialog(
                getString(R.string.refresh_patient_data),
                CommandDispatcher(6, this)
            )
        }
    }

    final override fun onModuleLoaded(bedInfo: BedInfo?) {
        if (domainItem != null && domainItem!!.hasBed()) {
            if (domainItem?.getBedId() == bedInfo?.id) {
                // The header is rebuilt from the fragment view only when the loaded bed matches
                // the item's bed, and it gets the refresh listener only if the fragment is
                // resumed.
                headerView = ImageHolder(view)
                if (isResumed) headerView?.refreshListener = refreshListener
                updatePatientFormat()
            }
        }
    }

    fun updateIndicationBadge(level: Int, patientRef: String) {
        val item = domainItem ?: return
        // The ref is compared ignoring case, and the badge work is posted to the UI thread only
        // while the fragment is attached to an activity.
        if (item.getPatientRef().equals(patientRef, true)) {
            val activity = getActivity()
            if (activity !== null) {
                activity.runOnUiThread(DispatchRunnable(level, 0, this))
            }
        }
    }

    override fun onPause() {
        if (headerView != null) {
            headerView?.refreshListener = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val activity = bmActivity
        if (activity != null && activity.serviceHelper.serviceBound) {
            loadIndications()
        }
        if (headerView != null) {
            headerView?.refreshListener = refreshListener
        }
    }

    fun isCurrentPatient(patientId: String?): Boolean {
        // A null patientId never matches, because the stored id must be non-null.
        return domainItem != null && domainItem!!.hasPatient() && domainItem!!.getPatientId() != null && domainItem!!.getPatientId() == patientId
    }

    /**
     * Runs only when the service is bound (see onResume). The registry is dereferenced with !!,
     * and nothing happens unless the module found is an INModule.
     */
    fun loadIndications() {
        val item = domainItem ?: return
        val activity = bmActivity ?: return
        val module = activity.serviceHelper.service.moduleRegistry!!
            .getModule("INDICATIONSMOBILE")
        if (module is INModule) {
            val patientRef: String = item.getPatientRef()
            val level: Int = module.getMaxIndicationLevel(item.getPatientRef())
            updateIndicationBadge(level, patientRef)
        }
    }

    fun setBMDomainItem(objItem: TransferQueue) {
        Logger2.verbose(logTag, String.format("setBMDomainItem: item=%s", objItem))
        domainItem = objItem
    }

    fun updatePatientFormat() {
        val anonimize: Boolean =
            bmActivity!!.serviceHelper!!.service!!.isAnonymized()
        Logger2.debug(logTag, String.format("updatePatientFormat: anonimize=%s", anonimize))
        // An anonymized service shows the item the same way as a successful auth result and skips
        // the patient format.
        if (anonimize) {
            if (headerView != null) headerView

                ?.showItem(domainItem?.item, true)
            return
        } else {
            if (headerView != null)
                headerView
                    ?.showPatient(
                        context,
                        bmActivity?.patientFormat,
                        DomainItemContainer(domainItem?.item)
                    )
        }
    }
}
