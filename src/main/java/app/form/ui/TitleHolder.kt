/*
 * Holds a title text view and a divider view, both looked up once when the row view is created.
 */
package app.form.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
	val titleText: TextView = view.findViewById<View>(R.id.subTitle) as TextView
	val divider: View = view.findViewById(R.id.divider)
}
