package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a domain list row, item or separator.
 */
abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view)
