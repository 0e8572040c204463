/*
 * Binds PlaybackSession items into media rows, either detailed cards or compact thumbnails, chosen
 * by the detailed flag, which is also passed to each MediaViewHolder. Each bind takes the first
 * matching state: cached and detailed shows date, duration and player rows; cached alone loads a
 * scaled image; an error shows the error marker; otherwise the host activity is asked to download
 * the media while a progress bar shows. Full and payload binds share bindItem, and items must be
 * non-null before RecyclerView queries the adapter.
 */
package app.form.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.collections.ViewUtils
import app.common.CallbackHandler
import types.MediaType
import app.model4.PlaybackSession
import E6.BitmapSaver
import app.util3.AppUtils
import app.vitals.datasets.ActualDatasetBaseFragment
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.media.UMSMediaPlayer
import kotlin.jvm.internal.Ref

class MediaAdapter(
	private val items: ArrayList<PlaybackSession>?, private val detailed: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	var callbacks: ActualDatasetBaseFragment? = null
	@JvmField var listener: NoteExpandListener? = null

	/**
	 * Video lengths in milliseconds, keyed by adapter position and computed once per position;
	 * nothing removes entries, so they stay tied to positions, not items.
	 */
	private val durations = HashMap<Int, Int>()

	private fun bindItem(holder: MediaViewHolder, position: Int, payloads: List<Any?>) {
		val mediaItem = items!![position]

		holder.apply {
			val context = overlay!!.context
			SavedStateHelpers.logInfo("onBindViewHolder: mediaItem=%s", 1, "F", arrayOf<Any?>(mediaItem))

			// Set initial state.
			infoText?.visibility = View.GONE
			val remote = mediaItem.hasRemoteInfo()
			// Cached only when the item has remote info and the host activity reports it cached; a
			// missing callbacks or activity counts as not cached.
			val cached = remote && callbacks?.vtActivity?.isMediaCached(mediaItem) == true

			when {
				cached && detailed -> {
					showThumbnail()

					// Set date column.
					bindDate(mediaItem)
					nameText?.visibility = View.VISIBLE

					// Cache the video duration information
					// (depends on the actual video file)
					if (!durations.containsKey(position)) {
						durations[position] = AppUtils.getVideoDurationMs(
							context,
							Uri.parse(mediaItem.label)
						)
					}

					// Show the playback controls, while this video is playing.
					if (mediaItem.isPlaying) {
						val context = primaryRow!!.context
						primaryRow!!.visibility = View.GONE
						secondaryRow?.visibility = View.VISIBLE

						card?.setCardBackgroundColor(
							ContextCompat.getColor(context, R.color.md_deep_orange_500)
						)

						// Set progress indicator.
						val currentPos = if (payloads.isNotEmpty()) payloads[0] as Int else 0
						val currentTime = UMSMediaPlayer.formatTime(currentPos.toLong())
						val totalTime = UMSMediaPlayer.formatTime(durations[position]!!.toLong())
						nameText!!.apply {
							visibility = View.VISIBLE
							ViewUtils.setFormattedText(
								arrayOf<Any?>(currentTime, totalTime), 2,
								this.context.getString(R.string.videoTime), this
							)
						}
					} else {
						val context = primaryRow!!.context
						secondaryRow?.visibility = View.GONE
						primaryRow!!.visibility = View.VISIBLE

						card?.setCardBackgroundColor(
							ContextCompat.getColor(context, R.color.md_grey_900)
						)

						// Show video length.
						val totalTime = UMSMediaPlayer.formatTime(durations[position]!!.toLong())
						nameText!!.apply {
							visibility = View.VISIBLE
							ViewUtils.setFormattedText(
								arrayOf<Any?>(totalTime), 1,
								this.context.getString(R.string.videoLength), this
							)
						}
					}
				}
				// Compact cached rows only load images and audio; other display types get no image
				// here.
				cached -> {
					Logger2.verbose("F", "setPicImage")

					val type = mediaItem.displayType
					if (type == MediaType.IMAGE || type == MediaType.AUDIO) {
						if (mediaItem.inError) {
							showPlaceholder()
						} else {
							// The same Ref holder is handed to CallbackHandler with this holder
							// and the item, and BitmapSaver is asked for a 100 by 100 scaled
							// bitmap.
							val pathname = Ref.ObjectRef<String>()
							pathname.element = ""

							// Fall back to the full path, if no thumbnail path is known.
							if (pathname.element.isEmpty()) {
								Logger2.debug("F", "setPicImage: DEBUG: missing thumb path. Using full path..")
								pathname.element = mediaItem.label
							}

							BitmapSaver.loadScaled(
								pathname.element,
								100, 100, true,
								CallbackHandler(this, pathname, mediaItem, 10, false)::onSuccess
							)
						}
					}
				}
				mediaItem.inError -> {
					showThumbnail()
					if (detailed)
						bindDate(mediaItem)

					// showThumbnail runs first to hide the progress bar; showPlaceholder then
					// shows the error overlay and hides thumbnail and info text, the latter shown
					// again below.
					showPlaceholder()

					// Make other elements invisible.
					nameText?.visibility = View.GONE
					secondaryRow?.visibility = View.GONE
					primaryRow?.visibility = View.GONE

					// Show overlay with error marker.
					overlay!!.visibility = View.VISIBLE
					infoText?.visibility = View.VISIBLE
				}
				// When the remote info was not yet downloaded,
				// initiate its download.
				else -> {
					// Hand over the download to the host activity.
					callbacks?.apply {
						// When callbacks is set, currentPatient and actualDatasetId must be too,
						// or the !! throws.
						vtActivity?.downloadDatasetMedia(
							currentPatient!!.patientId,
							actualDatasetId!!, actualDatasetId!!, mediaItem
						)
					}

					progress.visibility = View.VISIBLE
					thumbnail?.visibility = View.GONE
					overlay!!.visibility = View.GONE
				}
			}
		}

		// Set up listeners for clicks.
		if (listener != null) {
			// These listeners capture this bind's item and position, so they are set again on each
			// bind.
			holder.thumbnail?.setOnClickListener(NoteClickListener(mediaItem, this, position, 0))

			holder.primaryRow?.setOnClickListener(NoteClickListener(mediaItem, this, position, 1))

			holder.secondaryRow?.setOnClickListener(NoteClickListener(mediaItem, this, position, 2))
		}
	}

	override fun getItemCount() = items!!.size

	override fun getItemViewType(position: Int): Int {
		return DEFAULT_TYPE
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// A full bind takes the payload path with an empty list, so a playing item shows position
		// 0.
		onBindViewHolder(holder, position, ArrayList())
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view: View
		if (detailed) {
			view =
				LayoutInflater.from(parent.context).inflate(R.layout.includes_media, parent, false)
		}
		else {
			view =
				LayoutInflater.from(parent.context).inflate(R.layout.includes_media_item, parent, false)
		}
		return MediaViewHolder(detailed, view)
	}

	override fun onBindViewHolder(
		holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>
	) {
		// RecyclerView calls this overload for every bind; payloads are non-empty only for updates
		// posted with a payload.
		bindItem(holder as MediaViewHolder, position, payloads)
	}

	companion object {
		const val DEFAULT_TYPE = 0
	}
}
