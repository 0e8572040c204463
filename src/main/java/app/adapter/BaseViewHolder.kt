package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a colour entry row.
 */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
