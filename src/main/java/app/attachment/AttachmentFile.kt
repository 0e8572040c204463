/*
 * Links a diary note fragment and attachment activity to a file path from
 * FileUtils.getAppDirectory, registering itself in the activity's list on creation.
 */
package app.attachment

import com.dorsaza.app.digistatmobile.modules.diary.utils.attachment.AttachmentActivity
import app.diary.ui.DiaryNoteFragment2
import app.ui.util2.FileUtils

class AttachmentFile(
    val item: DiaryNoteFragment2,
    val activity: AttachmentActivity,
    fileName: String?
) {
    val filePath: String
    val tag: String = AttachmentFile::class.java.simpleName

    init {

        val items = activity.fileCallbacks

        // Adds this instance to fileCallbacks only if it is not already there.
        if (!items.contains(this)) {
            items.add(this)
        }

        filePath = FileUtils.getAppDirectory(activity, fileName)
    }
}
