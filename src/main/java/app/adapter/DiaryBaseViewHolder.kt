package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a diary entry list row, header or entry.
 */
abstract class DiaryBaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
