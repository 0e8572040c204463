/*
 * Binds one list row that shows a title, an icon, a divider and six text fields, each inside its
 * own row layout, and sends edits in those fields back to the bound item. The constructor looks up
 * every view once and attaches one FieldTextWatcher per field, with indices 0 to 5. Those watchers
 * read dataHolder on each text change, so binding code must assign dataHolder for the row's item.
 * While it is null, edits are ignored.
 */
package zentalin.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dataset.details.CallbackHolder
import com.dorsaza.app.digistatmobile.R

class EntryViewHolder(view: View) : ItemHolder(view) {
    val titleView: TextView
    val dividerView: View
    val iconView: ImageView
    val fieldThree: TextView
    val fieldTwo: TextView
    val fieldOne: TextView
    val fieldFour: TextView
    val fieldFive: TextView
    val fieldSix: TextView
    val rowOne: LinearLayout
    val rowTwo: LinearLayout
    val rowThree: LinearLayout
    val rowFour: LinearLayout
    val rowFive: LinearLayout
    val rowSix: LinearLayout
    /**
     * Read by every FieldTextWatcher on each change. Null makes them drop the edit, and a non-null
     * holder's owner must be an ItemData or the watcher's cast throws.
     */
    var dataHolder: CallbackHolder? = null

    init {
        val cardContainer = view.findViewById<View>(R.id.sp_data_item_box)
        // item_device also holds Collect's device card, hidden; this row shows the range fields.
        cardContainer.visibility = View.VISIBLE
        titleView = view.findViewById(R.id.sp_data_field_name)
        dividerView = view.findViewById<View>(R.id.sp_config_detail_divider)
        iconView = view.findViewById<ImageView>(R.id.sp_data_item_icon)
        fieldThree = view.findViewById(R.id.sp_config_detail_field_three)
        fieldTwo = view.findViewById(R.id.sp_config_detail_field_two)
        fieldOne = view.findViewById(R.id.sp_config_detail_field_one)
        fieldFour = view.findViewById(R.id.sp_config_detail_field_four)
        fieldFive = view.findViewById(R.id.sp_config_detail_field_five)
        fieldSix = view.findViewById(R.id.sp_config_detail_field_six)
        rowOne = view.findViewById(R.id.sp_config_detail_field_one_row)
        rowTwo = view.findViewById(R.id.sp_config_detail_field_two_row)
        rowThree = view.findViewById(R.id.sp_config_detail_field_three_row)
        rowFour = view.findViewById(R.id.sp_config_detail_field_four_row)
        rowFive = view.findViewById(R.id.sp_config_detail_field_five_row)
        rowSix = view.findViewById(R.id.sp_config_detail_field_six_row)

        // Watchers are attached here once per holder, so recycling the holder never stacks
        // duplicates. The index picks which ItemData property the field writes.
        fieldOne.addTextChangedListener(FieldTextWatcher(this, 0))
        fieldTwo.addTextChangedListener(FieldTextWatcher(this, 1))
        fieldThree.addTextChangedListener(FieldTextWatcher(this, 2))
        fieldFour.addTextChangedListener(FieldTextWatcher(this, 3))
        fieldFive.addTextChangedListener(FieldTextWatcher(this, 4))
        fieldSix.addTextChangedListener(FieldTextWatcher(this, 5))
    }
}
