package app.attachment

import java.util.Locale

/**
 * The kind of a file attached to a diary note, told by its file extension.
 */
enum class AttachmentType {
    UNKNOWN,
    PICTURE,
    AUDIO,
    FILE;

    companion object {
        private val PICTURE_EXTENSIONS = setOf("jpg", "jpeg", "png", "bmp", "gif", "webp", "heic")
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "ogg", "amr", "3gp")
        private val FILE_EXTENSIONS = setOf("pdf", "txt", "doc", "docx", "rtf", "xls", "xlsx", "csv")

        /** [extension] may start with a dot: ".pdf" and "pdf" give FILE. */
        @JvmStatic
        fun fromExtension(extension: String): AttachmentType {
            val ext = extension.removePrefix(".").lowercase(Locale.ROOT)
            return when (ext) {
                in PICTURE_EXTENSIONS -> PICTURE
                in AUDIO_EXTENSIONS -> AUDIO
                in FILE_EXTENSIONS -> FILE
                else -> UNKNOWN
            }
        }
    }
}
