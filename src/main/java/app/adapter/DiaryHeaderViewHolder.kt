/*
 * Holds the single title view of a date header row, filled from the item's patient text.
 */
package app.adapter

import android.view.View
import android.widget.TextView

import com.dorsaza.app.digistatmobile.R

class DiaryHeaderViewHolder(view: View) : DiaryBaseViewHolder(view) {

    val titleText: TextView = view.findViewById(R.id.headerTitleText)
}
