/*
 * Looks up a title text view and a thumbnail image once, at construction, for reuse on every bind.
 */
package app.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

class ImageTextViewHolder(itemView: View) : BaseTextViewHolder(itemView) {
    val titleView: AppCompatTextView = itemView.findViewById(2131296746)
    val thumbnailView: AppCompatImageView = itemView.findViewById(2131296742)
}
