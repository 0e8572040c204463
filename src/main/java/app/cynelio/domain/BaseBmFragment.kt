/*
 * Serves as a shared base for the BM screens' fragments. It keeps the hosting BMActivity in
 * bmActivity from attach until detach or destroy, and decides whether the assign-patient menu
 * entry is shown. It also forces the options menu to rebuild on every resume, so that decision is
 * made again each time. Its callback hooks all default to doing nothing, so any of them can be
 * called on any subclass and only a subclass that overrides one reacts.
 */
package app.cynelio.domain

import app.dataset.details.CallbackHolder
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.cynelio.listeners.ImageHolder
import app.cynelio.listeners2.Callback
import app.dataset.Intervals
import app.error.ServerError
import app.model.display.Order
import app.model.display.ParamBinding
import app.modules2.ModuleEventListener
import app.prefs.AppPreferences
import Y3.UserInfo
import app.transfer.TransferQueue
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import core.BedInfo
import settings.QuareriaSettings

open class BaseBmFragment : Fragment(), Callback, ModuleEventListener {
    private val TAG: String = BaseBmFragment::class.java.simpleName
    
    /**
     * Set only in onAttach and cleared in onDestroy and onDetach, so it is null whenever the
     * fragment is not attached; callers outside that window must expect null.
     */
    var bmActivity: BMActivity? = null
    
    var headerView: ImageHolder? = null

    /**
     * Not assigned here; OrderDetailFragment reads its patient id and log entries, so it must be
     * set before that fragment's view is created.
     */
    var domainItem: TransferQueue? = null
    
    /**
     * Final so no subclass can skip storing the host; the cast needs the host to be a BMActivity
     * and throws ClassCastException otherwise.
     */
    final override fun onAttach(context: Context) {
        super.onAttach(context);
        bmActivity = context as BMActivity;
    }
    
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger2.verbose(TAG, String.format("onCreateOptionsMenu: menu=%s", menu))

        var activity: BMActivity? = bmActivity;
        if (activity != null) {
            // Starts true only for a DomainItemsFragment, so on any other subclass the entry stays
            // hidden whatever the settings say; e.g. a DomainItemsFragment with auto-enable "0"
            // and userRightsMode 2 keeps it visible.
            var isVisible: Boolean = this is DomainItemsFragment;

            // hide the menu item if the auto enable my patients mode is on or the user rights mode is 1
            var preferences = AppPreferences.getInstance(activity);
            // When no preferences instance is returned, neither setting is read and the type check
            // alone decides.
            if (preferences != null) {
                if (preferences.getAutoEnableMyPatients() == "1") {
                    isVisible = false;
                }
                else {
                    var settings = QuareriaSettings.getInstance(activity);
                    if (settings.userRightsMode == 1) {
                        isVisible = false;
                    }
                }
            }

            // Set visibility of the assign patient item in the options menu
            val size = menu.size();
            // Every item with that id gets the same visibility; other items are left unchanged.
            for (i in 0 until size) {
                val item = menu.getItem(i);
                if (item.getItemId() == R.id.action_assign_patient) {
                    item.setVisible(isVisible);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Final, like onDetach, so the activity reference is always dropped and is not held past the
     * fragment's life.
     */
    final override fun onDestroy() {
        super.onDestroy();
        bmActivity = null;
    }
    
    final override fun onDetach() {
        super.onDetach();
        bmActivity = null;
    }
    
    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, so a change to the auto-enable
     * preference or the rights mode made while the fragment was away takes effect.
     */
    override fun onResume() {
        super.onResume();
        
        if (getActivity() != null) {
            getActivity()?.supportInvalidateOptionsMenu();
        }
    }
    
    // Callback methods for async events
    
    override fun onError(description: String?) {
    }
    
    /**
     * Each hook below is empty so a subclass overrides only the events it handles; a call on a
     * subclass that doesn't override it has no effect.
     */
    open fun onOrdersLoaded(patientId: String?, orders: ArrayList<Order>, error: ServerError?) {
    }
    
    open fun onOrdersUpdated(orders: ArrayList<*>, error: ServerError?) {
    }
    
    open fun onAllergiesLoaded(allergies: ArrayList<*>, error: ServerError?) {
    }
    
    open fun onOrderSelected(order: Order?, error: ServerError?) {
    }
    
    open fun onOrdersChanged(orders: ArrayList<Order>, error: ServerError?) {
    }
    
    override fun onComplete() {
    }
    
    open fun onAuthResult(success : Boolean) {
    }

    open fun onAnonymizeStatusChange(anonymize: Boolean) {
    }

    open fun onUserVerified(userInfo: UserInfo?, map: HashMap<*, *>?, error: ServerError?) {
    }

    open fun checkAllergies(allergies : HashMap<*, *>) {
    }
    
    open fun onActionSelected(error: ServerError?) {
    }
    
    open fun onAuthResult2(success : Boolean) {
    }

    open fun refreshOrders2() {
    }

    open fun onAllergyCheck(error : ServerError?, patientId: String, orderId: String) {
    }

    override fun refresh() {
    }
    
    override fun onModuleLoaded(bed: BedInfo?) {
    }
    
    open fun onAllergyCheckFailed(error: ServerError?) {
    }

    /**
     * Does nothing when the fragment is detached or the activity has no connection helper;
     * otherwise the callback is wrapped in a CallbackHolder and passed to the OK dialog.
     */
    fun showConfirmDialog(msg: String?, callback: () -> Any?) {
        bmActivity?.connectionHelper?.showOkDialog(msg, CallbackHolder(6, callback))
    }

    open fun onWarningAction(error: ServerError?) {
    }

    open fun onCollected(user: UserInfo?, 
            collected: HashMap<*, *>?, error: ServerError?) {
    }

    open fun onUpdateApplied(update: Intervals, error: ServerError?) {
    }

    open fun refreshOrders()  {
    }
}
