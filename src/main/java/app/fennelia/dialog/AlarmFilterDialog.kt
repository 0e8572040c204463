package app.fennelia.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lets the user pick the dispatching filter of an alarm. filters[0] stands for no filter; the
 * pick is kept in selectedIndex and selectedFilter, and the listener is told.
 */
class AlarmFilterDialog(activity: Activity) : Dialog(activity) {
    var listener: Listener? = null
    var selectedFilter: Any? = null
    var filters: ArrayList<Any?> = ArrayList()
    var selectedIndex = 0

    fun interface Listener {
        fun onFilterSelected(dialog: AlarmFilterDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        val labels = filters.mapIndexed { index, filter -> if (index == 0) "-" else filter.toString() }
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, labels)
        list.setItemChecked(selectedIndex, true)
        list.setOnItemClickListener { _, _, position, _ ->
            selectedIndex = position
            selectedFilter = if (position == 0) null else filters[position]
            listener?.onFilterSelected(this)
            dismiss()
        }
        setContentView(list)
    }
}
