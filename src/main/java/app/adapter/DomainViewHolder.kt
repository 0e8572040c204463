package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a row that shows one value of a domain, such as a checkable enum entry.
 */
abstract class DomainViewHolder(view: View) : RecyclerView.ViewHolder(view)
