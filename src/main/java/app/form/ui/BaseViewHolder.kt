/*
 * Shared base for the row holders in this package. It finds the title, subtitle, optional root and
 * content container in the row view and hides the header, so subclasses only fill the content
 * container in their own init.
 */
package app.form.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView
    val subtitleView: TextView
    val rootView: View?
    val contentContainer: LinearLayout

    init {
        val headerView = view.findViewById<View>(R.id.vitals_entry_header)
        titleView = view.findViewById<View>(R.id.vitals_entry_title) as TextView
        subtitleView = view.findViewById<View>(R.id.vitals_entry_subtitle) as TextView
        // Because this field is nullable, a layout without this id leaves rootView null, while the
        // TextView and LinearLayout casts above throw instead.
        rootView = view.findViewById<View>(R.id.vitals_entry_item) 
        contentContainer = view.findViewById<View>(R.id.vitals_entry_value_child_container) as LinearLayout
        headerView.visibility = View.GONE
    }
}
