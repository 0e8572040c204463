/*
 * Tracks one session's play, pause and error flags together with its own copy of remote metadata.
 * updateRemoteInfo fills that copy and keeps lastItemId equal to the copied itemId.
 */
package app.model4

import types.MediaType
import java.util.UUID

class PlaybackSession {
    /**
     * A fresh random UUID is generated for every new instance.
     */
    val sessionId: String = UUID.randomUUID().toString()
    var lastItemId: String? = null
    var remoteInfo: RemoteInfo? = null
    var isPlaying = false
    var isPaused = false
    var inError = false
    var label: String = ""
    var displayType: MediaType = MediaType.UNKNOWN
    @JvmField var name: String? = null

    fun hasRemoteInfo(): Boolean {
        return this.remoteInfo != null
    }

    fun getRemoteId(): String? {
        val remote = this.remoteInfo
        return remote?.id
    }

    fun updateRemoteInfo(remoteInfo: RemoteInfo) {
        // Fields are copied into an instance owned here instead of keeping the caller's object, so
        // later changes to the argument do not reach this session.
        if (this.remoteInfo == null) {
            this.remoteInfo = RemoteInfo()
        }

        lastItemId = remoteInfo.itemId

        val idCopy = lastItemId
        this.remoteInfo?.apply {
            this.id = remoteInfo.id
            this.itemId = idCopy
            this.creationDate = remoteInfo.creationDate
            this.fileName = remoteInfo.fileName
            this.hasThumbnail = remoteInfo.hasThumbnail
        }
    }

    override fun toString(): String {
        val typeDisplayName = displayType.toString()
        val hasWarning = inError
        val isOpen = isPlaying
        return String.format("%s {type: %s, isPlaying: %s, inError: %s, id: %s}", "h", typeDisplayName, isOpen, hasWarning, lastItemId)
    }

    companion object {
        const val VERSION = 0
    }
}
