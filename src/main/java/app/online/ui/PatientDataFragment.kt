package app.online.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.diary.listener.DiaryEventListener
import app.common.Bed as TaskHandler
import app.error.ErrorInfo
import app.modules2.ModuleEventListener
import app.motion.MotionUtils
import app.prefs.AppPreferences
import app.ui.util2.ProgressListener
import app.vitals.datasets.CallbackDispatcher
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import core.BedInfo
import patient.PatientDataListener
import app.diary.dataset.DatasetCollection
import settings.QuareriaSettings
import java.util.ArrayList

/**
 * Base class for the patient data fragments
 */
open class PatientDataFragment: Fragment(), PatientDataListener, ModuleEventListener, ProgressListener, DiaryEventListener {

    private val tag: String = PatientDataFragment::class.java.simpleName

    var olActivity: OLActivity?=null
    var optionsMenu: Menu?=null
    var domainItem: CallbackDispatcher?=null
    var patientView: PatientHeader?=null

    /**
     * Creating a fragment hook
     */
    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Attach fragment hook
     */
    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an OLActivity; any other host makes this cast throw ClassCastException
        // on attach.
        olActivity = context as OLActivity
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger2.verbose(tag,String .format("onCreateOptionsMenu: {%s} menu=%s", menu, this.javaClass.simpleName))
        val activity=olActivity
        if (activity != null) {

            // get application context
            val context=activity.applicationContext

            //get tint color
            var tintColor:Int  = ContextCompat.getColor(context, R.color.purple_500)
            if (QuareriaSettings.getInstance(context).duhTheme) {
                tintColor = ContextCompat.getColor(context, R.color.colorAccent)
            }

            // the host view option is only shown for host view fragments
            var visible = this is IdHostView

            // hidden by the preferences or the user rights mode
            val prefs=AppPreferences.getInstance(activity)
            // When preferences are unavailable, the user rights mode is not consulted at all and
            // only the fragment type decides visibility.
            if (prefs != null && (prefs.getAutoEnableMyPatients()== "1" || QuareriaSettings.getInstance(activity).userRightsMode == 1)) {
                visible = false
            }

            // looping through the options deciding on visible and applying tinting
            val iterator = menu.size()
            // Tinting is applied to every item, including the ones hidden above.
            for (index in 0 until iterator) {
                val item=menu.getItem(index)

                if (item.itemId == R.id.header_host) {
                    item.isVisible = visible
                }
                // the bracelet icon will always be hidden !
                if (item.itemId == R.id.header_brace) {
                    // This is unconditional, so no preference or fragment type can show the
                    // bracelet item.
                    item.isVisible = false
                }

                //apply theme specific icon tinting
                MotionUtils .tintMenuItemIcon(menu, item.itemId, tintColor)
            }

            // keep a reference to the menu
            optionsMenu = menu
        } else {
            // keep a reference to the menu
            optionsMenu = menu
        }

        // The superclass is called after the visibility and tinting changes are made.
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Creates and returns the view hierarchy associated with the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug(
            tag,
            String .format("onCreateView: {%s}", javaClass.simpleName)
        )
        // domainItem becomes null when the view is created while no activity is attached.
        domainItem=olActivity?.uiHelper
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Destroy fragment hook
     */
    override fun onDestroy() {
        super.onDestroy()
        // olActivity is cleared both here and in onDetach, so callbacks arriving after either see
        // null and skip activity work.
        olActivity=null
    }

    /**
     * Detach fragment hook
     */
    final override fun onDetach() {
        super.onDetach()
        // Code reached after detach must treat olActivity as absent.
        olActivity = null
    }

    /**
     * Prepare options menu hook
     */
    final override fun onPrepareOptionsMenu(menu: Menu) {
        Logger2.verbose(tag,String .format("onPrepareOptionsMenu: {%s} menu=%s", menu, this.javaClass.simpleName))

        val activity=olActivity

        if (activity != null) {
            // the host view option is only shown for host view fragments
            var visible: Boolean = this is IdHostView

            // hidden by the preferences or the user rights mode
            val prefs=AppPreferences.getInstance(activity)
            // This rule must stay in step with onCreateOptionsMenu, because this pass overwrites
            // the visibility set there.
            if (prefs != null && (prefs.getAutoEnableMyPatients()== "1" || QuareriaSettings.getInstance(activity).userRightsMode == 1)) {
                visible = false
            }
            // The menu must contain header_host, since the returned item is used without a null
            // check.
            val item=menu.findItem(R.id.header_host)
            item.isVisible=visible
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Resume fragment hook
     */
    override fun onResume() {
        super.onResume()
        if(activity!=null){


          // Invalidating the menu makes the framework call onPrepareOptionsMenu again, so host
          // visibility is recomputed with the current preferences on every resume.
          activity!!.supportInvalidateOptionsMenu()


        }
    }

    override fun onProgress2(progress: Int) {
        Logger2.verbose(tag, String .format("onKeyboardShow: {%s} keyboardHeight=%d", javaClass.simpleName, progress))
    }

    override fun onUnformattedValue(errorInfo: ErrorInfo?, value: String?) {
        Logger2.verbose(tag, String.format("onUnformattedValue: {%s}", javaClass.simpleName))
    }

    /**
     * Empty by default; subclasses that need the loaded data override it.
     */
    override fun onPatientDataLoaded(error: ErrorInfo?, objects: ArrayList<*>?) {
    }

    override fun onPatientListUpdated(error: ErrorInfo?, objects: ArrayList<*>?) {
    }

    override fun onGetPatientMicroData(error: ErrorInfo?, microdata: ArrayList<*>?) {
        Logger2.verbose(tag, String.format("onGetPatientMicroData: {%s}", javaClass.simpleName))
    }

    override fun onGetPatientParamsAsRow(errorInfo: ErrorInfo?, obj: DatasetCollection?) {
        Logger2.verbose(tag, String .format("onGetPatientParamsAsRow: {%s}", javaClass.simpleName))
    }

    override fun onPatientMicroDetailsResponse(errorInfo: ErrorInfo?, taskHandler: TaskHandler?) {
        Logger2.verbose(tag, String .format("onPatientMicroDetailsResponse: {%s}", javaClass.simpleName))
    }

    override fun onServiceBound() {
    }

    override fun onUnbind() {
    }

    /**
     * Sub classes can override, empty here
     */
    open fun onPatientViewRefresh() {

    }

    /**
     * Sub classes can override, empty here
     */
    open fun onPatientFormatChange() {

    }

    /**
     * Sub classes can override, empty here
     */
    override fun onDataRefresh() {
    }

    /**
     * Sub classes can override, empty here
     */
    override fun onComplete() {
    }

    override fun onError(error: String?) {


    }

    override fun onModuleLoaded(bedInfo: BedInfo?) {

    }

    override fun onTick() {
        Logger2.verbose(tag, String .format("onKeyboardHide {%s}", javaClass.simpleName))
    }

    override fun onGetPatientDeviceEvents(error: ErrorInfo?, alarmList: ArrayList<*>?) {
        Logger2.verbose(tag, String.format("onGetPatientDeviceEvents: {%s}", javaClass.simpleName))
    }

    override fun onGetPatientLabData(error: ErrorInfo?, labDataList: ArrayList<*>?) {
        Logger2.verbose(tag, String .format("onGetPatientLabData: {%s}", javaClass.simpleName))
    }

    override fun onValidationHistory(error: ErrorInfo?, errorMsgs: java.util.ArrayList<*>?) {
        Logger2.verbose(tag, String .format("onValidationHistory: {%s}", javaClass.simpleName))
    }

    override fun onIndicationsResolved(indicationsLevel: Int, patientRef: String) {
    }

    /**
     * Sub classes can override, empty here
     */
    open fun setAnonymized(anonimize: Boolean) {
    }


}
