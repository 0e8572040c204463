package app.attachment

/**
 * A file the user picked and the app copied into a note's folder, ready to be attached.
 */
class FileDto {
    var id: String = ""
    var name: String? = null
    var path: String? = null
    var size: String? = null
    var type: AttachmentType = AttachmentType.UNKNOWN
}
