/*
 * Holds the views of one color_item row for ColorListAdapter to bind: the title text, the
 * whole-row view, a color image to tint and a check box.
 */
package app.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.dorsaza.app.digistatmobile.R

class ColorItemViewHolder(view: View): BaseViewHolder(view) {

    val titleText: AppCompatTextView = view.findViewById(R.id.title_text)
    val rootView: View = view.findViewById(R.id.entry_view)
    val colorImage: AppCompatImageView = view.findViewById(R.id.color_image)
    val checkBox: AppCompatCheckBox = view.findViewById(R.id.check_box)
}
