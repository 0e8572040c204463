package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a row with a text label.
 */
abstract class BaseTextViewHolder(view: View) : RecyclerView.ViewHolder(view)
