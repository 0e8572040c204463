package identity.ui

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.list.ExpandableAdapter

/**
 * A dialog of the identity screens that lists the patients found, for the user to confirm one.
 */
open class ConfirmFragment : DialogFragment() {
    @JvmField
    var adapter: ExpandableAdapter? = null

    @JvmField
    var recyclerView: RecyclerView? = null
}
