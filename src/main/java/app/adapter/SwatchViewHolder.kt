/*
 * Holds the views of one swatch_tag row: the swatch image whose background shows the color, its
 * label text and the tappable root view.
 */
package app.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.dorsaza.app.digistatmobile.R

/**
 * SwatchViewHolder
 *
 * Image and text descriptor
 */
class SwatchViewHolder(view: View): LabelViewHolder(view) {

    val swatchImage: AppCompatImageView = view.findViewById(R.id.swatch_image)
    val labelText: AppCompatTextView = view.findViewById(R.id.swatch_text)
    val rootView: View = view.findViewById(R.id.swatch_entry)
}
