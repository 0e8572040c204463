package app.indications.view

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.alarm.AlarmListItem
import app.archive.Logger2
import app.error.ServerError
import app.indications.events.IndicationEventListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.indications.INActivity
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import core.BedInfo

/**
 * Base class for all the indication fragments
 */
open class IndicationBaseFragment : Fragment(), IndicationEventListener {
    /**
     * The tag used in the logger
     */
    @JvmField
    protected val tag: String = IndicationBaseFragment::class.java.simpleName

    /**
     * The options menu from onCreateOptionsMenu().
     */
    protected var optionsMenu: Menu? = null

    /**
     * Holds a reference to the indications activity.
     */
    @JvmField
    protected var activity: INActivity? = null

    val parentActivity: INActivity?
        get() = activity

    /* *****************************************************************************
	 * Fragment
	 ******************************************************************************/

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is attached to any host other than
        // INActivity, so every subclass may assume activity is an INActivity while attached.
        activity = context as INActivity
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger2.verbose(tag, String.format("onCreateOptionsMenu: menu=%s", menu))

        // Only the first menu is kept; later calls still tint the new menu, but optionsMenu keeps
        // pointing at the first one.
        if (optionsMenu == null) {
            optionsMenu = menu
        }

        // Tint the icons
        if (activity != null) {
            (activity as INActivity).tintMenuIcons(menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        this.activity = null
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here as well as in onDestroy so no reference to the host outlives attachment;
        // every use of activity must allow for null.
        activity = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.verbose(tag, String.format("onOptionsItemSelected: item=%s", item))

        if (item.itemId == R.id.action_my_patient) {
            // The my-patients item opens MyPatientsActivity, but the result still comes from super,
            // so this class does not report the item as consumed.
            MyPatientsActivity.openSetupScreen(getActivity())
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Invalidating on every resume makes onCreateOptionsMenu run again, so the icons are
        // tinted again each time the fragment returns.
        getActivity()?.supportInvalidateOptionsMenu()
    }

    /* *****************************************************************************
	 * EventListener
	 ******************************************************************************/

    open fun onAnonymizeChange(value: Boolean) {
        // Can be overridden
    }

    override fun onDomainRefresh() {
        // Can be overridden
    }

    open fun onPatientFormatChange() {
        // Can be overridden
    }

    override fun onIndicationsLoaded(indications: ArrayList<AlarmListItem>, error: ServerError?) {
        // Can be overridden
    }

    override fun onReset() {
        // Can be overridden
    }

    override fun onPatientChanged(uniqueId: String) {
        // Can be overridden
    }

    override fun onPatientUpdated(patient: BedInfo) {
        // Can be overridden
    }

    /**
     * Update the user interface
     */
    open fun refreshUi() {
        // Can be overridden
    }
}
