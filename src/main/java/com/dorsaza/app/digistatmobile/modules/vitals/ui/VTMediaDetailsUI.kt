package com.dorsaza.app.digistatmobile.modules.vitals.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.chart.DispatchListener
import app.dataset.details.MediaItemView
import app.model4.PlaybackSession
import com.dorsaza.commonlib.IGenericClickListener

/**
 * A row of media cells, one for each media of a dataset item; a tap on a cell hands its media to
 * the listener.
 */
class VTMediaDetailsUI @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val logTag: String = VTMediaDetailsUI::class.java.simpleName
    var listener: IGenericClickListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setMediaClickListener(listener: IGenericClickListener?) {
        this.listener = listener
    }

    fun populate(items: List<*>?) {
        for (item in items ?: emptyList<Any?>()) {
            if (item !is PlaybackSession) continue
            val cell = MediaItemView(context)
            cell.media = item
            cell.listener = DispatchListener(21, this)
            addView(cell)
        }
    }
}
