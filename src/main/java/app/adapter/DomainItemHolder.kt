/*
 * Holds the views of one patient row. Each view is looked up by id once, when the holder is
 * created, so DomainAdapter can fill them on every bind without searching again.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

class DomainItemHolder
/**
 * Construct a DomainItem view holder.
 */
(itemView: View) : BaseHolder(itemView) {
    val container: View = itemView.findViewById(2131296456)
    val nameView: TextView = itemView.findViewById(2131297957)
    val primaryView: TextView = itemView.findViewById(2131298040)
    val subtitleView: TextView = itemView.findViewById(2131298041)
    val detailsView: TextView = itemView.findViewById(2131298042)
    val actionView: View = itemView.findViewById(2131298229)
    val iconView: ImageView = itemView.findViewById(2131297152)

}
