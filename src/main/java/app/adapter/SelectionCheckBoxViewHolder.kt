/*
 * Wraps one selection row view, looking up its check_box once for later binding.
 */
package app.adapter

import com.dorsaza.app.digistatmobile.R

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox

class SelectionCheckBoxViewHolder(itemView: View) : SelectionHolder(itemView) {

    val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.check_box)
}
