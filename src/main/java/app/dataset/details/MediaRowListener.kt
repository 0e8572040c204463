package app.dataset.details

import app.model4.PlaybackSession

/**
 * A dataset row whose media a media grid shows; the grid hands it the media that was tapped.
 */
interface MediaRowListener {
    fun openMedia(media: PlaybackSession)
}
