/*
 * Shows one clickable date cell for each TimestampKey. A positive millisecond timestamp is shown
 * as the time alone when it falls today, or as the time and the date on two lines otherwise;
 * anything else shows N/A.
 */
package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.TimestampClickListener
import app.collections.ViewUtils
import app.velrarel.TimestampKey
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.R

class DateAdapter(items: ArrayList<TimestampKey>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val tag = DateAdapter::class.java.simpleName
    val items = items

    init {
        SavedStateHelpers.logInfo("constructor: data=%s", 1, tag, arrayOf<Any>(items))
    }

    override fun getItemCount() = items.size

    /**
     * Ids equal positions, so they name list slots rather than particular timestamps.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.grid_date, parent, false)
        return DateViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dateHolder = holder as DateViewHolder
        val timestamp = items[position].timestamp
        val message = String.format("onBindViewHolder::position: #%d timestamp=%s", position, timestamp)
        Logger2.verbose(tag, message)
        // A new listener bound to this row's timestamp replaces any listener left from the
        // holder's previous row.
        val listener = TimestampClickListener(this, timestamp)
        val dateText = dateHolder.dateText
        dateText.setOnClickListener(listener)
        // Reset on every bind so a recycled holder never keeps an old date; a timestamp of zero or
        // less stays N/A.
        dateText.text = "N/A"
        if (timestamp > 0) {
            // Milliseconds become seconds for the formatters by integer division, so 90500 gives
            // 90.
            val seconds = timestamp / 1000
            val time = DateUtils2.formatTime(dateText.context, seconds)
            val date = DateUtils2.formatDate(dateText.context, seconds)
            if (DateUtils2.isToday(seconds)) {
                dateText.text = time
            } else {
                // Not today: the time and the date are joined as "%s\n%s", which puts them on two
                // lines.
                ViewUtils.setFormattedText(arrayOf<Any>(time, date), 2, "%s\n%s", dateText)
            }
        }
    }
}
