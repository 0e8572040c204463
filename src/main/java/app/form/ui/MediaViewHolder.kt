/*
 * Holds the views of a media row; in expanded mode it also looks up the detailed card views and
 * overlay becomes the player icon instead of the error icon. showThumbnail and showPlaceholder
 * switch between image and error marker, and bindDate fills the creation date.
 */
package app.form.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import app.collections.ViewUtils
import app.model4.PlaybackSession
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R

class MediaViewHolder(val expanded: Boolean, view: View) : NoteViewHolder(view) {
	val progress: ProgressBar = view.findViewById(R.id.mediaDownloadProgress)

	var card: CardView? = null
	val thumbnail: ImageView? = view.findViewById(R.id.mediaImage)
	var primaryRow: View? = null
	var secondaryRow: View? = null
	var overlay: AppCompatImageView? = view.findViewById(R.id.error_icon)
	var dateLabel: TextView? = null
	var nameText: TextView? = null
	var infoText: TextView? = null

	init {
		if (expanded) {
			card = view.findViewById(R.id.detailContainer)
			primaryRow = view.findViewById(R.id.mediaContainer)
			secondaryRow = view.findViewById(R.id.playerContainer)
			overlay = view.findViewById(R.id.playerIcon)
			dateLabel = view.findViewById(R.id.creationDate)
			nameText = view.findViewById(R.id.mediaName)
			infoText = view.findViewById(R.id.mediaInfo)
		}
	}

	fun showThumbnail() {
		progress.visibility = View.GONE
		// Expanded rows never show the thumbnail view here; only the compact layout does.
		if (!expanded) {
			thumbnail?.visibility = View.VISIBLE
		}
		overlay?.visibility = View.GONE
	}

	fun showPlaceholder() {
		progress.visibility = View.GONE
		thumbnail?.visibility = View.GONE
		overlay?.visibility = View.VISIBLE
		infoText?.visibility = View.GONE
	}

	fun bindDate(session: PlaybackSession) {
		dateLabel!!.apply {
			val context = context
			visibility = View.VISIBLE
			val date = DateUtils2.formatDate(
				context,
				ToastUtils.parseDate(session.remoteInfo?.creationDate!!).time / 1000
			)
			ViewUtils.setFormattedText(arrayOf<Any?>(date), 1, context.getString(R.string.creationDate), this)
		}
	}

	companion object {
		const val NONE = 0
	}
}
