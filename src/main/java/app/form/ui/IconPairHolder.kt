/*
 * Holds the two icon views of a LockableListAdapter row, found once when the row is inflated.
 */
package app.form.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class IconPairHolder(view: View) : RecyclerView.ViewHolder(view) {
	val primaryIcon: ImageView = view.findViewById(R.id.itemIcon)
	val secondaryIcon: ImageView = view.findViewById(R.id.itemInfo)
}
