package identity.ui

import androidx.recyclerview.widget.RecyclerView
import app.list.ExpandableAdapter

/**
 * An identity screen that lists patients, each with the devices it holds.
 */
open class ConfirmFragment : BaseIdentityFragment() {
    @JvmField
    var adapter: ExpandableAdapter? = null

    @JvmField
    var recyclerView: RecyclerView? = null
}
