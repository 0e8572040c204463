/*
 * Fills the cleared content container with the media layout and wires its VTMediaDetailsUI to an
 * EventDispatcher built from 27 and this holder. mediaItems starts empty and mediaListener starts
 * null.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import app.cynelio.domain.EventDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTMediaDetailsUI

class MediaDetailsViewHolder constructor(itemView: View) : BaseViewHolder(itemView)  {
    val mediaItems = ArrayList<Any>()
    val mediaView: VTMediaDetailsUI
    var mediaListener: EventDispatcher? = null

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_media
        // This local shadows the property, so the property is assigned through this. on the next
        // line.
        val mediaView = LayoutInflater.from(itemView.context).inflate(layoutId, contentContainer)
        this.mediaView = mediaView.findViewById<View>(R.id.vitals_item_media_source) as VTMediaDetailsUI
        this.mediaView.setMediaClickListener(
            EventDispatcher(
                27,
                this
            )
        )
    }
}
