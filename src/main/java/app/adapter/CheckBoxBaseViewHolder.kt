package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a check box row.
 */
abstract class CheckBoxBaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
