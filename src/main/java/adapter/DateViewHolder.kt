/*
 * Holds the date TextView that DateAdapter fills and attaches a click listener to.
 */
package adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class DateViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val dateText = view.findViewById<View>(R.id.dateTextView) as TextView
}
