/*
 * Caches the row's titleView, looked up once when the holder is created, for TextAdapter to fill
 * on each bind.
 */
package app.adapters.domain

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: AppCompatTextView

    init {
        titleView = itemView.findViewById(R.id.titleView)
    }
}
