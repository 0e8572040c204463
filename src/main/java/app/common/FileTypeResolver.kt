package app.common

import state.MediaTypeResolver

/**
 * Turns the status codes that a diary filter holds into note statuses.
 */
object FileTypeResolver {

    @JvmStatic
    fun toNoteStatus(value: Int): MediaTypeResolver = MediaTypeResolver.fromValue(value)
}
