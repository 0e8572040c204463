package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of a note row.
 */
abstract class NoteRowHolder(view: View) : RecyclerView.ViewHolder(view)
