/*
 * Wraps one event row view, looking up its text_view once for later binding.
 */
package app.adapter

import com.dorsaza.app.digistatmobile.R

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class EventTextViewHolder(itemView: View) : EventRowHolder(itemView) {
    val textView: AppCompatTextView = itemView.findViewById(R.id.text_view)
}
