package app.adapters.domain

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

/**
 * A patient card of the domain list: bed, name and details, a phone mark, and the chart panel.
 */
class DomainViewHolder(itemView: View) : FooterViewHolder(itemView) {
    val infoPanel: View = itemView.findViewById(R.id.domain_info_panel)
    val bedText: TextView = itemView.findViewById(R.id.domain_bed_text)
    val nameText: TextView = itemView.findViewById(R.id.domain_name_text)
    val detailText: TextView = itemView.findViewById(R.id.domain_detail_text)
    val phoneIndicator: ImageView = itemView.findViewById(R.id.domain_phone_indicator)
    val chartHolder: View = itemView.findViewById(R.id.domain_chart_holder)
    val chartPanel: View = itemView.findViewById(R.id.domain_chart_panel)
    val chart: View = itemView.findViewById(R.id.domain_chart)
    val progressText: TextView = itemView.findViewById(R.id.domain_progress_text)
}
