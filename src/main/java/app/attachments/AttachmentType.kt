package app.attachments

/**
 * Kinds of files that a screen's attachment sections hold.
 */
enum class AttachmentType {
    AUDIO
}
