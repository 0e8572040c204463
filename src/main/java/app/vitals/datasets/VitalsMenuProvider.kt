/*
 * Supplies the fragment's options menu. It stores the inflated menu on the fragment. The
 * reload-pending item is shown and enabled only when the activity has the VIEW_DELETED permission
 * and the fragment is unlocked. Selecting it toggles the activity's reloadPending flag and forces
 * a page refresh.
 */
package app.vitals.datasets

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import com.dorsaza.app.digistatmobile.R

class VitalsMenuProvider(private val fragment: VitalsHistoryFragment) : MenuProvider {

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(2131623968, menu)
        fragment.optionsMenu = menu
    }

    override fun onPrepareMenu(menu: Menu) {
        val menuItem = menu.findItem(R.id.action_reload_pending)
        val vtActivity2 = fragment.vtActivity
        // Without an activity the item keeps its current state, but updateMenuIcon still runs.
        vtActivity2?.let {
            menuItem.setVisible(
                it.hasPermission("VIEW_DELETED") && !fragment.isLocked(),
            )
            menuItem.setEnabled(
                it.hasPermission("VIEW_DELETED") && !fragment.isLocked(),
            )
            menuItem.setChecked(it.reloadPending)
        }
        fragment.updateMenuIcon(menuItem)
    }

    override fun onMenuItemSelected(menuItem: MenuItem) : Boolean {
        val itemId = menuItem.itemId
        var handled = false
        if (itemId == R.id.action_reload_pending) {
            // The checked state is flipped first, so the activity holds the new value before
            // forceRefreshPage reloads with it.
            menuItem.setChecked(!menuItem.isChecked)
            fragment.vtActivity!!.reloadPending = menuItem.isChecked
            fragment.forceRefreshPage()
            fragment.updateMenuIcon(menuItem)
            handled = true
        }
        // Returning false for other items leaves them to other handlers.
        return handled
    }

    override fun onMenuClosed(menu: Menu) {
        super.onMenuClosed(menu)
    }
}
