/*
 * Shows a list of DisplayElement items as rows with a status icon and a time label. An element
 * whose enabled is true gets a blue check icon, and any other gets a grey empty circle. Tapping
 * the icon passes code 20, the adapter and the element to a DomainClickListener. The subtitle is
 * parsed as a date and shown as the time alone when it falls today, or as time and date on two
 * lines otherwise. Rows with no sub-items or an empty or "0" subtitle show "N/A". items and
 * context must be set before binding, as both are dereferenced with !!.
 */
package app.form.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cynelio.domain.DomainClickListener
import app.model4.DisplayElement
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import app.vitals.datasets.CallbackHandler
import com.dorsaza.app.digistatmobile.R

class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: ArrayList<DisplayElement>? = null
    var context: Context? = null
    var callbacks: CallbackHandler? = null

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getItemViewType(i: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return TitleHolder(
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.list_detail_item,
                viewGroup, false
            )
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val titleHolder = viewHolder as TitleHolder
        val displayElement = items!![i] as DisplayElement
        // A new listener is set on every bind, replacing the one left on a recycled holder.
        titleHolder.divider.setOnClickListener(DomainClickListener(20, this, displayElement))
        // Comparing with true makes a null enabled count as disabled.
        if (displayElement.enabled == true) {
            (titleHolder.divider as AppCompatImageView).setImageResource(R.drawable.ic_check_circle_24px)
            (titleHolder.divider as AppCompatImageView).imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.ic_blue))
        } else {
            (titleHolder.divider as AppCompatImageView).setImageResource(R.drawable.ic_panorama_fish_eye_24px)
            (titleHolder.divider as AppCompatImageView).imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.light_grey_600))
        }
        val size = displayElement.items?.size ?: 0
        // Example: an element with three items and subtitle "0" shows "N/A". The early return
        // keeps empty and "0" subtitles away from parseDate.
        if (size <= 0 || displayElement.subtitle.isNullOrEmpty() || displayElement.subtitle.equals("0")) {
            titleHolder.titleText.text = "N/A"
            return
        }
        // The parsed time is divided by 1000 so the same epoch value feeds formatTime, formatDate
        // and isToday.
        val epoch =
            ToastUtils.parseDate(displayElement.subtitle!!).getTime() / 1000
        val formatTime: String? = DateUtils2.formatTime(context, epoch)
        val formatDate: String? = DateUtils2.formatDate(context, epoch)
        // Only the today check decides the label: today shows just the time, other days show the
        // time, a line break, then the date.
        if (DateUtils2.isToday(epoch)) {
            titleHolder.titleText.text = formatTime
        } else {
            titleHolder.titleText.text = String.format("%s\n%s", formatTime, formatDate)
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }
}
