package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a row that shows a label, such as a colour swatch with its name.
 */
abstract class LabelViewHolder(view: View) : RecyclerView.ViewHolder(view)
