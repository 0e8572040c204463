package app.online.dialog

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.diary.model.LabResult
import app.diary.model.RequestFilter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity

/**
 * One result line under an exam of the online list: the result's text, its value with the abnormal
 * flags (in the alarm colour when there are any), and its observation time.
 */
class OlEntryDetailHolder(val view: View, val activity: OLActivity) {
    var microSettings: RequestFilter? = null
    val textView: TextView = view.findViewById(R.id.detailText)
    val valueView: TextView = view.findViewById(R.id.detailValue)
    val dateView: TextView = view.findViewById(R.id.detailDate)

    fun setValue(result: LabResult) {
        textView.text = result.text ?: result.code ?: ""
        val flags = result.abnormalFlags
        valueView.text = if (flags.isNullOrEmpty()) result.value ?: "" else "${result.value ?: ""} $flags"
        if (!flags.isNullOrEmpty()) {
            valueView.setTextColor(ContextCompat.getColor(activity, R.color.alarm))
        }
        dateView.text = result.observationDateUtc ?: ""
    }
}
