/*
 * Keeps references to the child views of one order row, found once when the holder is built so
 * binding code can set text, images and colors without searching the view tree again. Property
 * initializers and both init blocks run top to bottom in the constructor. Each id must exist in
 * the inflated layout, because a null lookup assigned to these non-null types throws while the
 * holder is created.
 */
package app.adapter2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R

class OrderViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val container: View = itemView.findViewById(R.id.wrapperContainer)
    val statusBar: View = itemView.findViewById(R.id.wrapperStatusIndicator)
    val divider: View = itemView.findViewById(R.id.wrapperContentSeparator)
    val titleText: View = itemView.findViewById(R.id.wrapperTitleText)
    val subtitleText: View = itemView.findViewById(R.id.wrapperSubtitleText)
    val iconPrimary: AppCompatImageView = itemView.findViewById(R.id.wrapperIconPrimary)
    val imageLeft: ImageView = itemView.findViewById(R.id.wrapperImageLeft)

    /**
     * Runs between the imageLeft and imageRight lookups, and its result lives only in this block's
     * local.
     */
    init {
        val spareImage: ImageView = itemView.findViewById(R.id.wrapperImageSpare)
    }

    val imageRight: ImageView = itemView.findViewById(R.id.wrapperImageRight)
    val badge: View = itemView.findViewById(R.id.wrapperBadgeIcon)
    val primaryLabel: TextView = itemView.findViewById(R.id.wrapperPrimaryLabel)
    val secondaryLabel: TextView = itemView.findViewById(R.id.wrapperSecondaryLabel)
    val tertiaryLabel: TextView = itemView.findViewById(R.id.wrapperTertiaryLabel)
    val statusLabel: TextView = itemView.findViewById(R.id.wrapperStatusLabel)
    val topRow: View = itemView.findViewById(R.id.wrapperRowTop)
    val bottomRow: View = itemView.findViewById(R.id.wrapperRowBottom)
    val footer: View = itemView.findViewById(R.id.wrapperRowFooter)
    val actionIconA: AppCompatImageView = itemView.findViewById(R.id.wrapperActionIconA)
    val actionIconB: AppCompatImageView = itemView.findViewById(R.id.wrapperActionIconB)
    val actionIconC: AppCompatImageView = itemView.findViewById(R.id.wrapperActionIconC)
    val contentGroup: ViewGroup = itemView.findViewById(R.id.wrapperContentGroup)

    /**
     * Starts false, and because RecyclerView reuses holders, a value set for one row stays until
     * binding code changes it.
     */
    var selected: Boolean = false

    val iconStatus: AppCompatImageView = itemView.findViewById(R.id.wrapperStatusIcon)

    /**
     * Runs last, after iconStatus, and keeps the status text only in this block's local.
     */
    init {
        val statusText: TextView = itemView.findViewById(R.id.wrapperStatusText)
    }
}
