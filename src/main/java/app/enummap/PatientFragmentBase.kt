/*
 * Base fragment for the alarm-statistics screens. It tracks the hosting ASActivity in a field and
 * turns AlarmStatisticsView callbacks into hooks that subclasses can override. onComplete, onError
 * and onModuleLoaded forward to onDomainRefresh, onPatientIdChanged and onBedInfoChanged, and
 * every hook is empty by default. It also handles the options menu: it keeps the first menu it
 * receives, tints its icons, opens the my-patients setup screen for that item and rebuilds the
 * menu on resume.
 */
package app.enummap

import alarmresponse.AlarmStatisticsView
import alarms.StateHolder
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.error.ServerError
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import core.BedInfo
import alarmstats.DeviceEvent
import alarmstats.PelleTix

open class PatientFragmentBase : Fragment(), AlarmStatisticsView {
    // Exposed as a plain field so it does not clash with Fragment.getActivity()
    @JvmField
    var activity: ASActivity? = null
    private val TAG: String = PatientFragmentBase::class.java.getSimpleName()
    var optionsMenu: Menu? = null

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast ties this fragment to an ASActivity host; any other host throws
        // ClassCastException during attach.
        activity = context as ASActivity
    }

    final override fun onDetach() {
        super.onDetach()
        // The field is cleared here and again in onDestroy, so subclass null checks on activity
        // treat a detached fragment as having no host.
        activity = null
    }

    final override fun onDestroy() {
        super.onDestroy()
        activity = null
    }

    open fun onPatientFormatChange() {
    }

    open fun onAnonymizeChanged(anonymize: Boolean) {
    }

    override fun showAlarm(alarm: StateHolder) {
    }

    override fun refresh() {
    }

    override fun showEvents(
        patientDeviceEvents: ArrayList<*>,
        error: ServerError?
    ) {
        // Reports -1 as the event count when the request failed.
        Logger2.verbose(
            this.TAG, String.format(
                "onDeviceEvents: {%s} events=%d, error=%s", javaClass
                    .simpleName, if ((error != null)) -1 else patientDeviceEvents.size, error
            )
        )
    }

    override fun showEventStats(
        patientEventStatsList: ArrayList<*>,
        error: ServerError?
    ) {
    }

    open fun onServiceBound() {
    }

    open fun onLogout() {
    }

    override fun onComplete() {
        onDomainRefresh()
    }

    /**
     * The string delivered by the error callback is handled as a patient id.
     */
    override fun onError(str: String) {
        onPatientIdChanged(str)
    }

    override fun onModuleLoaded(bedInfo: BedInfo) {
        onBedInfoChanged(bedInfo)
    }

    open fun onDomainRefresh() {
    }

    open fun onPatientIdChanged(patientId: String) {
    }

    open fun onBedInfoChanged(bedInfo: BedInfo) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger2.verbose(this.TAG, String.format("onCreateOptionsMenu: menu=%s", menu))
        if (this.optionsMenu == null) {
            this.optionsMenu = menu
        }
        if (this.activity != null) {
            this.activity!!.tintMenuIcons(menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.verbose(this.TAG, String.format("onOptionsItemSelected: item=%s", item))
        if (item.getItemId() == R.id.action_my_patients) {
            MyPatientsActivity.openSetupScreen(getActivity())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (getActivity() != null) {
            // Invalidating the menu on each resume makes onCreateOptionsMenu run again, so
            // subclass visibility rules pick up changed settings.
            getActivity()!!.supportInvalidateOptionsMenu()
        }
    }
}
