/*
 * Keeps a patient header in sync for one domain item and fetches that item's indications level.
 * The item comes from setOlItem, and most callbacks do nothing until it is set. onModuleLoaded and
 * onError build a new PatientHeader over the fragment's view, then call updatePatientFormat, which
 * shows the item anonymized or in the activity's patient format depending on the service. On
 * resume with a bound service, loadIndications reads the level and passes it to
 * onIndicationsResolved, which posts it to the UI thread. The shared refreshCallback is attached
 * to the header only while the fragment is resumed.
 */
package app.online.ui

import app.archive.Logger2
import app.cynelio.domain.DispatchRunnable
import app.chart.DispatchListener
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import core.BedInfo
import core.DomainItemContainer
import app.util.StringUtils2

/**
 * Fragment with common functionality for the presentation of indications
 */
open class IndicationsFragment : PatientDataFragment() {

    internal val indicationsTag: String = IndicationsFragment::class.java.simpleName

    /**
     * One listener instance is reused for every header, so onPause and onResume detach and attach
     * the same object.
     */
    private val refreshCallback= DispatchListener(IndicationsFragment.REFRESH, this)

    companion object {

        /** message type int */
        const val REFRESH=11
    }

    /**
     * Null until setOlItem is called; while null, setAnonymized, onPatientFormatChange,
     * loadIndications, onModuleLoaded and onIndicationsResolved do nothing.
     */
    @JvmField var olItem: DomainItemContainer?=null

    final override fun setAnonymized(anonimize: Boolean) {
        if(patientView!=null && olItem!=null) {
            // Copied to a local because the mutable property cannot be smart-cast after the null
            // check above.
            val patientView=this.patientView
            if (anonimize) {
                if (patientView != null) {
                    patientView.showItem(
                            olItem?.item,
                            anonimize)
                }

            } else {
                if (patientView != null) {

                    patientView.showPatient(
                            context,
                            olActivity?.patientFormat,
                            olItem)
                }
            }
        }
    }

    final override fun onPatientFormatChange() {
        Logger2.verbose(indicationsTag, String.format("onPatientFormatChange"))
        if(patientView!=null && olItem!=null) {
            updatePatientFormat()
        }
    }

    final override fun onError(error: String?) {

        // Only reacts when the error string equals the current item's patient id.
        if(olItem?.patientId==error){
            val patientView= PatientHeader(view)
            // Attached only while resumed; otherwise onResume attaches it later, so a paused
            // fragment never holds the listener.
            if (isResumed) patientView.refreshListener=refreshCallback
            this.patientView=patientView
            updatePatientFormat();
        }

    }

    /**
     * Requests the indications level of the current patient
     */
    fun loadIndications(){
        olItem?.let {w->
            olActivity?.let {ol->
                val serviceHelper=ol.serviceHelper
                val service=serviceHelper.service
                // Throws if the registry is null; a missing module, or one that is not an
                // INModule, yields no level and no callback.
                val module=service.moduleRegistry!!.getModule("INDICATIONSMOBILE")
                if(module!=null && module is INModule){
                    onIndicationsResolved(module.getMaxIndicationLevel(w.patientId),w.patientId)
                }
            }
        }
    }

    final override fun onModuleLoaded(bedInfo: BedInfo?) {
        val item=olItem
        if(item!=null) {
            // Rebuilds the header only for the item's own bed; an item without a bed is ignored.
            if (item.hasBed() && olItem?.bedId == bedInfo?.id) {
                val patientView=PatientHeader(view)
                if (isResumed) patientView.refreshListener=refreshCallback
                this.patientView=patientView
                updatePatientFormat();
            }
        }
    }

    final override fun  onIndicationsResolved(indicationsLevel: Int,  patientRef:String) {
        val item=olItem
        // Drops levels resolved for any other patient than the current item.
        if(item!=null && StringUtils2.matches(item.patientId, patientRef,true)){
            // Hands the level to a DispatchRunnable on the UI thread; nothing happens if the
            // fragment has no activity.
            olActivity?.runOnUiThread(DispatchRunnable(indicationsLevel, 5, this))
        }

    }
    /**
     * Sets the OL domain item.
     */
    public fun setOlItem(item:DomainItemContainer){
        Logger2.verbose(indicationsTag, String.format("setOLDomainItem: item=%s",item))
        olItem=item
    }

    final override fun onPause() {

        // clear update callback.
        patientView?.refreshListener=null

        super.onPause()
    }

    final override fun onResume() {
        super.onResume()

        // force reload of indications 
        olActivity?.let { act->
            if(act.serviceHelper.serviceBound){
                // Indications are requested again on every resume while the service is bound.
                this.loadIndications()
            }
        }

        // activate update callback
        patientView?.refreshListener=refreshCallback
    }

    /**
     * Shows the patient either anonymized or in the activity's patient format
     */
    fun updatePatientFormat() {
        // Each of these throws if null, and onError and onModuleLoaded do not check them, so this
        // must only run while attached with a live service.
        val activity=olActivity!!
        val serviceHelper=activity.serviceHelper!!
        val service=serviceHelper.service!!;
        val anonimize= service.isAnonymized();

        Logger2.debug(indicationsTag, String .format("updatePatientFormat: anonimize=%s", anonimize));
        if (anonimize) {
            val patientView=patientView
            if (patientView != null) {
                patientView.showItem(
                        olItem?.item,
                        true)
            }
        } else {
            val patientView=patientView
            if (patientView != null) {
                patientView.showPatient(
                        context,
                        olActivity?.patientFormat,
                        olItem)

            }
        }
    }

}
