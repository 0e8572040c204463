package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of an event text row.
 */
abstract class EventRowHolder(view: View) : RecyclerView.ViewHolder(view)
