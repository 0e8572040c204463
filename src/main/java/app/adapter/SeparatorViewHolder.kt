/*
 * Holds the title view that DomainAdapter fills with a separator's key.
 */
package app.adapter

import android.view.View
import android.widget.TextView

class SeparatorViewHolder(itemView: View) : BaseHolder(itemView) {
    val titleView: TextView = itemView.findViewById<View>(2131298047) as TextView
}
