package app.attachments

/**
 * Kinds of files that a note or dataset can carry.
 */
enum class AttachmentType {
    AUDIO, PICTURE, FILE
}
