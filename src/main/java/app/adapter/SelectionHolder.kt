package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a selectable row of a selection list.
 */
abstract class SelectionHolder(view: View) : RecyclerView.ViewHolder(view)
