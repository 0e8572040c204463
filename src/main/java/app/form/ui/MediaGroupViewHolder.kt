/*
 * Builds a media group row. After clearing the shared content container, it inflates the group
 * layout and keeps the media view, child container, thumbnail and action target, hiding the child
 * container. Taps on the action target go to a ClickHandler built from 16 and this holder.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.cynelio.domain.ClickHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTMediaDetailsUI

class MediaGroupViewHolder constructor(view: View) : BaseViewHolder(view) {
    val mediaView: VTMediaDetailsUI
    val container: LinearLayout
    val thumbnail: AppCompatImageView
    val actionView: View
    val groupItems = ArrayList<Any>()

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_media_group
        // Here root is contentContainer itself, since inflate attaches the layout to a non-null
        // root and returns that root.
        val root = LayoutInflater.from(view.context).inflate(layoutId, contentContainer)
        mediaView = root.findViewById<View>(R.id.vitals_item_media_source) as VTMediaDetailsUI
        container = root.findViewById<View>(R.id.edit_media_entry_value_child_container) as LinearLayout
        thumbnail = root.findViewById<View>(R.id.edit_media_entry_value_icon) as AppCompatImageView
        actionView = root.findViewById<View>(R.id.vitals_action_click_target)
        container.visibility = View.GONE
        actionView.setOnClickListener(ClickHandler(16, this))
    }
}
