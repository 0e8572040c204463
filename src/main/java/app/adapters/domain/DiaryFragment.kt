package app.adapters.domain

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

/**
 * A section row of the domain list, showing the section's title.
 */
class DiaryFragment(itemView: View) : FooterViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.domain_section_title)
}
