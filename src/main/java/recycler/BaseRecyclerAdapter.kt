package recycler

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the app's list adapters: a RecyclerView adapter whose rows are plain view holders, each
 * subclass creating and binding its own holder types.
 */
abstract class BaseRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
