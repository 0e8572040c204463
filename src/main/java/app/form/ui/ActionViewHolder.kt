/*
 * Turns a row built by BaseViewHolder into an action row. Its init clears the shared content
 * container and inflates the action layout into it. It then looks up the icons and the click,
 * label and value areas, and hides the status icon, the left icon and the left container. The
 * click area gets a ClickHandler built from 17 and this holder, and mediaModel stays null until
 * something assigns it.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.cynelio.domain.ClickHandler
import app.model4.PlaybackSession
import com.dorsaza.app.digistatmobile.R

class ActionViewHolder constructor(view: View) : BaseViewHolder(view){
    val leftIcon: AppCompatImageView
    val leftContainer: View
    val rightIcon: AppCompatImageView
    val clickView: View
    val labelView: View
    val valueView: View
    val statusIcon: AppCompatImageView

    /**
     * Starts null; nothing in this class reads it or sets it after construction.
     */
    var mediaModel: PlaybackSession? = null

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_action
        val container= LayoutInflater.from(view.context).inflate(layoutId, contentContainer)
        leftIcon = container.findViewById<View>(R.id.vitals_action_prevalue_icon) as AppCompatImageView
        leftContainer = container.findViewById<View>(R.id.edit_media_entry_value_child_container)
        rightIcon = container.findViewById<View>(R.id.edit_media_entry_value_icon) as AppCompatImageView
        clickView = container.findViewById(R.id.vitals_action_click_target)
        labelView = container.findViewById(R.id.vitals_action_label_container)
        valueView = container.findViewById(R.id.vitals_action_value_container)
        statusIcon = container.findViewById<View>(R.id.vitals_action_status_icon) as AppCompatImageView

        statusIcon.visibility = View.GONE
        leftIcon.visibility = View.GONE
        leftContainer.visibility = View.GONE
        clickView.setOnClickListener(ClickHandler(17, this))
    }
}
