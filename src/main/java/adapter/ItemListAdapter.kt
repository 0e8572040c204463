/*
 * Shows one row per PatientRecord through ItemViewHolder. The timestamp string held in gender is
 * parsed as a UTC instant, shifted by the time zone offset and formatted with the locale's date
 * and time patterns. The rows also carry name lines, the ward, the birth date and a number equal
 * to 1 + unitId. Every position reports view type 0, so onCreateViewHolder takes its
 * adapter_list_item path.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.collections.ViewUtils
import app.diary.model.PatientRecord
import app.motion.MotionUtils
import recycler.BaseRecyclerAdapter
import app.ui.util2.DateUtils2
import java.util.Date

class ItemListAdapter(val items: ArrayList<PatientRecord>) : BaseRecyclerAdapter() {
    val tag = ItemListAdapter::class.java.simpleName

    @Override
    override fun getItemCount(): Int {
        Logger2.verbose(tag, String.format("getItemCount: ret: %d", items.size))
        return items.size
    }

    @Override
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    @Override
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws for holders that are not AbstractDetailViewHolder, and only an
        // ItemViewHolder gets its fields filled.
        val labelHolder = holder as AbstractDetailViewHolder
        Logger2.verbose(tag, String.format("onBindViewHolder::position: %d", position))
        val record = items[position]
        if (labelHolder is ItemViewHolder) {
            val tvDate = labelHolder.dateView
            val context = tvDate.context
            // gender is parsed with a pattern for ISO-8601 UTC text with milliseconds.
            val txtDate = DateUtils2.parseDate(record.gender, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val dPattern = String.format(
                "%s %s",
                DateUtils2.getLocalDatePattern(context),
                DateUtils2.getLocalTimePattern(context)
            )
            // The offset for that instant is added to the epoch millis, so formatting through
            // formatUtc shows local wall-clock time.
            val localTime = txtDate.time + MotionUtils.getTimeZoneOffset(txtDate.time)
            ViewUtils.setFormattedText(
                arrayOf(DateUtils2.formatUtc(Date(localTime), dPattern)),
                1,
                "%s",
                tvDate
            )
            val unitNumber = record.unitId
            val name = record.firstName
            val tvDetail = labelHolder.detailView
            // Only the Name line is shown when unitId is positive or the last name is empty.
            // Otherwise, Name and Surname appear on two lines.
            if (unitNumber > 0 || record.lastName.isEmpty()) {
                ViewUtils.setFormattedText(
                    arrayOf(context.getString(R.string.name), name),
                    2,
                    "%s: %s",
                    tvDetail
                )
            } else {
                ViewUtils.setFormattedText(
                    arrayOf(
                        context.getString(R.string.name),
                        name,
                        context.getString(R.string.surname),
                        record.lastName
                    ), 4, "%s: %s\n%s: %s", tvDetail
                )
            }
            val label = labelHolder.labelView
            label.text = String.format(
                "%s: %s",
                context.getString(R.string.ward),
                if (record.roomName.isEmpty()) "null" else record.roomName
            )
            val value = labelHolder.valueView
            value.text = String.format("%s: %s", context.getString(R.string.birth_date), record.birthDate)
            val number = labelHolder.numberView
            // The number is offset by one, so unitId 0 shows "1".
            number.text = String.format("%d", 1 + unitNumber)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_list_item_2, parent, false)
            val detailHolder = DetailViewHolder(itemView)
            // looked up but not used further
            val titleView = itemView.findViewById<View>(R.id.item_title) as TextView
            return detailHolder
        }
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_list_item, parent, false)
        return ItemViewHolder(itemView)
    }
}
