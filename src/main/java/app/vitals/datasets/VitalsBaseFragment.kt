package app.vitals.datasets

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.common.CallbackHandler
import app.dataset.ValueHolder
import app.error.ErrorInfo
import app.model4.RemoteInfo
import app.model4.ScheduleEntry
import app.model4.SelectOption
import app.model4.SettingsState
import app.motion.MotionUtils
import app.prefs.AppPreferences
import app.session.SessionData
import app.util.DatasetHolder
import app.validation.ValidationResult
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import core.BedInfo
import settings.QuareriaSettings
import vitals.VitalsDateFormats
import vitals.VitalsViewCallback
import java.util.LinkedHashMap

/**
 * Base fragment for the vitals screens hosted by [VTActivity].
 */
abstract class VitalsBaseFragment : Fragment(), VitalsViewCallback {

	/**
	 * Default log tag.
	 */
	open val logTag: String = VitalsBaseFragment::class.java.simpleName

	/**
	 * External title [CharSequence].
	 */
	var title: CharSequence = ""

	/**
	 * Used to communicate with the VT.
	 */
	var vtActivity: VTActivity? = null

	/**
	 * Options menu passed to the last menu creation.
	 */
	var optionsMenu: Menu? = null

	// ----------------------------------------------------
	// Fragment system calls and reaction methods.
	// ----------------------------------------------------

	final override fun onActivityCreated(savedInstanceState: Bundle?) {
		// setHasOptionsMenu is called here and this method is final, so no subclass can opt out of
		// the menu this class builds.
		super.onActivityCreated(savedInstanceState)
		setHasOptionsMenu(true)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host must be a VTActivity. Any other activity makes this cast throw a
		// ClassCastException on attach, so the fragment fails right away and never runs with a
		// null vtActivity.
		vtActivity = context as VTActivity
	}

    /**
     * This method is final, so subclasses pick their menu only by the types they implement. The
     * checks below run in order and the first match wins. A fragment that is both a
     * BaseTableHolder and an ActionListener gets the table menu.
     */
    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The class name is used only in the log line. It tells which screen built the menu.
        val menuKey = javaClass.simpleName
        Logger2.verbose(logTag, "onCreateOptionsMenu: {$menu} menu=$menuKey")
        super.onCreateOptionsMenu(menu, inflater)

        // Without a host activity only the menu is kept.
        val context = vtActivity ?: run {
            // The menu is cached without being cleared or inflated. Menu contents depend on the
            // host's resources and settings, so an invalidate after attach is what fills it.
            optionsMenu = menu
            return
        }
        val dateFormat = VitalsDateFormats.isoDateTimeFormat

        // Clear for any update function to rebuild.
        menu.clear()

        var color = ContextCompat.getColor(context.applicationContext, R.color.REsolutionActionbarTextColor)
        val settings = QuareriaSettings.getInstance(context.applicationContext)

        // The Duh theme replaces the action bar text colour, so all icons in every branch follow
        // the theme.
        if (settings.duhTheme) {
            color = ContextCompat.getColor(context.applicationContext, R.color.redesign_tint)
        }

        // Inflate the menu matching the screen type and tint its icons.
        when {
            this is BaseTableHolder -> {
                inflater.inflate(R.menu.vitals_table_create, menu)

                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)
                    val icon = menuItem.icon

                    icon?.run {
                        // Icons from one drawable resource share their state. Without mutate(),
                        // the colour filter would also tint other users of that icon.
                        mutate()
                        // SRC_ATOP keeps the icon's alpha shape and replaces its colour with the
                        // tint.
                        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
            this is ActionListener -> {
                inflater.inflate(R.menu.vitals_graph_create, menu)

                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)
                    val icon = menuItem.icon

                    icon?.run {
                        mutate()
                        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
            else -> {
                inflater.inflate(R.menu.vitals_list_create, menu)

                // The enroll item is only offered by bottom menu screens.
                var canEnroll = this is BottomMenuController

                val preferences = AppPreferences.getInstance(context)

                // Hide enrolling when patients are enabled automatically or the user rights mode is 1.
                if (preferences != null && (preferences.autoEnableMyPatients == "1" || (QuareriaSettings.getInstance(context).userRightsMode == 1))) {
                    canEnroll = false
                }

                // Apply the enroll visibility and tint every item.
                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)

                    // Only the enroll item changes visibility here. All other items from the list
                    // menu stay as inflated.
                    if (menuItem.itemId == R.id.vital_list__menu_enroll) {
                        menuItem.isVisible = canEnroll
                    }

                    // Every item is tinted through MotionUtils here, while the other branches set
                    // the filter on each icon directly.
                    MotionUtils.tintMenuItemIcon(menu, menuItem.itemId, color)
                }
            }
        }

        // Cache the users menu for refresh.
        optionsMenu = menu
    }

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		Logger2.debug(logTag, "onCreateView: {${(javaClass.simpleName)}}")

		// Return the parents view that has been inflated.
		return super.onCreateView(inflater, container, savedInstanceState)
	}

	override fun onResume() {
		super.onResume()

		// Rebuild the options menu.
		activity?.supportInvalidateOptionsMenu()
	}

	/**
	 * The default is a no-op. Subclasses override this to react when their page becomes the
	 * selected one.
	 */
	open fun onPageSelected (position: Int) {

	}

	// ----------------------------------------------------
	// Vitals status changes based on VT events.
	// ----------------------------------------------------
	open fun setAnonymizeEnabled (anonymize: Boolean) {
	}

	/**
	 * Handles anonymize status changes
	 */
	open fun onAnonymizeStatusChange (anonymize: Boolean) {
		Logger2.verbose(logTag, "onAnonymizeStatusChange: {${(javaClass.simpleName)}}")
	}

	/**
	 * Shows the disconnection notice when the VT disconnects.
	 */
	open fun onVTDisconnect () {
		Logger2.debug(logTag, "onVTDisconnect")

		// Without a host activity, no disconnection dialog is shown and the event is only logged.
		vtActivity?.connectionHelper?.showDisconnectedDialog(getString(R.string.shared__disconnected), DelegatingCallback(0, this))
	}

	/**
	 * Handles bed info updates.
	 */
	override fun onModuleLoaded (settings: BedInfo?) {
		Logger2.verbose(logTag, "onBedInfoUpdate: {${javaClass.simpleName}}")
	}

	override fun onError (str: String?) {
		Logger2.verbose(logTag, "onError: $str")
	}

	/**
	 * The default refresh does nothing. Subclasses that show data override it.
	 */
	override fun refresh () {

	}

	/**
	 * Handles patient edits.
	 */
	open fun onPatientEdited (patientID: String?) {
		Logger2.verbose(logTag, "onPatientEdited: {${(javaClass.simpleName)}}")
	}

	/**
	 * Handles reception of service bound event in implementing classes
	 */
	open fun onServiceBound() {
		Logger2.debug(logTag, "onServiceBound")
	}

	/**
	 * Handles domain refreshes.
	 */
	override fun onComplete () {
		Logger2.verbose(logTag, "onDomainRefresh: {${(javaClass.simpleName)}}")
	}

	/**
	 * Handles updates to the patient format
	 */
	open fun onPatientFormatChange () {
		Logger2.verbose(logTag, "onPatientFormatChange: {${(javaClass.simpleName)}}")
	}

	// ----------------------------------------------------
	// VT response notifications.
	// ----------------------------------------------------
	/**
	 * Handles standard response notification
	 */
	open fun onStandardResponse (errorInfo: ErrorInfo?, standardID : String) {
	}

	/**
	 * Handles updates to patient data
	 */
	open fun onPatientDataResponse (patientID: String, itemID: String?, result: String?, errorInfo: ErrorInfo?) {
	}

	/**
	 * Handles updates to patient list
	 */
	open fun onPatientListResponse (patientID: String, result: String?, itemResult: String?, errorInfo: ErrorInfo?) {
	}

	/**
	 * Handles list updates implementing classes
	 */
	open fun onListUpdate (patientID : List<*>?, errorInfo: ErrorInfo?) {
	}

	/**
	 * Handles updates to actual dataset call
	 */
	open fun onActualDatasetResponse (patientID: String?, actualDatasetID: String, result: String?, error: ValidationResult?) {

	}

	/**
	 * Handles updates to enrollment
	 */
	open fun onEnrollmentResponse (patientID: String, stdDatasetID: String, enrollID: String, isUpdate: Boolean, errorInfo: ErrorInfo?) {
	}

	/**
	 * Handles updates to enrollment call
	 */
	open fun onVTEnrollResponse (patientID: String?, settings: SettingsState?, isUpdate: Boolean, result : String?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to default values
	 */
	open fun onDefaultValueResponse (patientID: String?, refCode: String?, result: String?, format: DatedDefaultValueItemDTO?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT list call
	 */
	open fun onVTListResponse (listData: List<*>?, validation: ErrorInfo?) {
	}

	/**
	 * Handles updates to actual dataset media files download response
	 */
	open fun onVTDownloadActualDatasetMediaFileResponse(patientID: String?, actualDatasetID: String, itemID: String, actualDatasetCode: String?, actualDatasetName: String?, errorInfo: ErrorInfo?) {
		Logger2.verbose(logTag, "onVTDownloadActualDatasetMediaFileResponse: {${(javaClass.simpleName)}}")
	}

	/**
	 * Handles updates to a VT patient.
	 */
	open fun onVTPatientUpdate(patientID: String?, itemID: String, result : String?, code: String?, option: SelectOption?, validation: ValidationResult?) {

	}

	/**
	 * Handles updates to a media file.
	 */
	open fun onMediaFileResponse(patientID: String?, actualDatasetID: String?, mediaGUID: String, result: String?, errorInfo: ErrorInfo?) {

	}

	/**
	 * Handles changes to a notified VT actual dataset update.
	 */
	open fun onNotifyVTActualDatasetEdited(patientID: String, actualDatasetCode: String?, actualDatasetName: String?, errorInfo: ErrorInfo?) {
		Logger2.verbose(logTag, "onNotifyVTActualDatasetEdited: {${(javaClass.simpleName)}}")
	}

	/**
	 * Handles updates to actual dataset media files call
	 */
	open fun onVTGetActualDatasetMediasResponse (patientID: String?, actualDatasetID: String, itemID: String, mediaList: Array<RemoteInfo>?, validation: ValidationResult?) {
		Logger2.verbose(logTag, "onVTGetActualDatasetMediasResponse: {${(javaClass.simpleName)}}")
	}

	/**
	 * Handles updates to media call
	 */
	open fun onVTMediaListResponse (patientID: String?, mediaList: Array<ScheduleEntry>?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT settings call
	 */
	open fun onVTSettingsResponse (patientID: String?, result: CallbackHandler?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT session call
	 */
	open fun onVTSessionResponse (patientID: String?, result: SessionData?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT datalist call
	 */
	open fun onVTDataListResponse (itemID: String?, result: ArrayList<*>?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT item call
	 */
	open fun onVTItemResponse (itemID: String?, result: String?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT record call
	 */
	open fun onVTRecordResponse (itemID: String?, refCode: String?, result: DatasetHolder?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to VT alert call
	 */
	open fun onVTAlertResponse (itemID: String?, result: DatasetHolder?, validation: ValidationResult?) {
	}

	/**
	 * Handles updates to standard dataset
	 *
	 * @param patientID
	 * @param standardDatasetID
	 * @param valueHolder the values delivered with the dataset
	 * @param errorObject the error object in case there is any error
	 */
	open fun onStandardDatasetResponse (patientID: String?, standardDatasetID: String, result: LinkedHashMap<*, *>?, valueHolder: ValueHolder?, errorObject: ValidationResult?) {
	}

	/**
	 * Handles updates to VT user logout
	 */
	open fun onVTUserLogout () {
		Logger2.debug(logTag, "onVTUserLogout")
	}
}
