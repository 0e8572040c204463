/*
 * Shows one icon-pair row per DisplayElement and picks the visible icon from the element and the
 * locked flag. items must be assigned before RecyclerView asks for the count, because getItemCount
 * and binding dereference it with !!. locked is read on each bind, so rows change only once they
 * are rebound.
 */
package app.form.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.access.BarcodeCallbackHandler
import app.cynelio.domain.DomainClickListener
import app.model4.DisplayElement
import com.dorsaza.app.digistatmobile.R

class LockableListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	// Optional click listener for the primary icon.
	var clickListener: BarcodeCallbackHandler? = null

	var items: ArrayList<DisplayElement>? = null
	var locked = false

	/**
	 * Ids are positions, so an id follows a row's place rather than its element.
	 */
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getItemCount(): Int {
		return items!!.size
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as IconPairHolder).apply {
			val displayElement = items!![position]
			SavedStateHelpers.logInfo("onBindViewHolder: dataset is locked: %s", 1, "c", arrayOf<Any?>(locked))

			// Only an explicit true counts; false or null falls through. In order: enabled hides
			// both icons, locked shows only the secondary icon, otherwise the primary icon shows
			// and gets a click handler when clickListener is set.
			val limited: Boolean = displayElement.enabled == true

			when {
				limited -> {
					primaryIcon.visibility = View.GONE
					secondaryIcon.visibility = View.GONE
				}
				locked -> {
					primaryIcon.visibility = View.GONE
					secondaryIcon.visibility = View.VISIBLE
				}
				else -> {
					// Add click handler.
					clickListener?.apply {
						primaryIcon.setOnClickListener(
							DomainClickListener(
								19,
								this@LockableListAdapter,
								displayElement
							)
						)
					}

					primaryIcon.visibility = View.VISIBLE
					secondaryIcon.visibility = View.GONE
				}
			}
		}
	}

	override fun getItemViewType(position: Int): Int {
		return LIST_TYPE
	}

	override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view =
			SavedStateHelpers.inflateViewChecked(group, "parent", R.layout.includes_icon_pair, group, false)

		return IconPairHolder(view)
	}

	companion object {
		private const val LIST_TYPE = 0
	}
}
