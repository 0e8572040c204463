package app.attachments

import android.app.Activity

/**
 * Holds the attachment rows of a screen, grouped in sections by type. [onChanged] runs on the UI
 * thread after a row is updated or removed.
 */
class AttachmentsController(val activity: Activity) {
    val sections = ArrayList<Section>()
    var onChanged: Runnable? = null

    /** The rows of one attachment type. */
    class Section(val type: AttachmentType) {
        val files = ArrayList<Row>()
    }

    /** One attached file, named by its tag; pending while it is being written. */
    class Row(private val tag: String) {
        var pending = false

        fun fileTag(): String = tag
    }
}
