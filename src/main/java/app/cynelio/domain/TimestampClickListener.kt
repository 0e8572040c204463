package app.cynelio.domain

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.ui.util2.DateUtils2

/**
 * Click on a date header of a grid: shows the full date and time of its timestamp (milliseconds).
 */
class TimestampClickListener(val adapter: RecyclerView.Adapter<*>, val timestamp: Long) : View.OnClickListener {
    override fun onClick(v: View) {
        if (timestamp <= 0) return
        Toast.makeText(v.context, DateUtils2.formatDateTime(v.context, timestamp / 1000), Toast.LENGTH_SHORT).show()
    }
}
