package app.diary.model2

import android.content.Context
import app.archive.Logger2
import app.ui.util2.FileUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import helper.TimePickerHelper
import java.util.UUID

/**
 * All media (picture, audio, file) must inherit from this abstraction.
 */
abstract class DiaryMedia(var kind: MediaType) {

    private val logTag = DiaryMedia::class.java.simpleName

    /* Media data */
    var media: DiaryMediaDTO? = null

    var uuid: String = UUID.randomUUID().toString()

    /* Custom name of media */
    var title: String? = null

    /* Relative name of file in local sotrage */
    var fileName: String? = null

    /* Full name of the local file for this media. */
    var filePath: String? = null

    /* File to load */
    var file: TimePickerHelper? = null

    var isReady = false

    // Shown but not openable, when the user may not view this kind of attachment
    var disabled = false

    /* Type: image, record, file */
    var typeName: String? = null

    /**
     * Context is unused. True only when filePath is non-empty, media is assigned and the file
     * exists on disk.
     */
    fun existsOnDisk(context: Context): Boolean {
        return (this.filePath != null && this.filePath!!.isNotEmpty() && this.media != null && FileUtils.fileExists(this.filePath))
    }

    /* Check if the current media is ready to be used */
    fun isAvailable(context: Context): Boolean {
        // Pictures count only when the cached download exists, at "<cacheDir>/<picture dir>/<media
        // id>.<ext>", e.g. ".../42.jpg". Audio and file need a file object. Any other kind is
        // always available.
        if (this is PictureItem) { // === PICTURE =======================>
            if(this.media != null && this.file != null) {
                val filename = String.format("%s/%s/%s.%s",
                            context.cacheDir.absolutePath, context.getString(R.string.cloudwashp_diary_sync_dir_download_picture),
                            this.media!!.id, this.media!!.ext)
                return FileUtils.fileExists(filename)
            }
            return false
        } else if (this is AudioItem) { // === AUDIO =======================>
            return (this.file != null)
        } else if (this is FileItem) { // === FILE =======================>
            return (this.file != null)
        } else {
            return true
        }
    }

    /**
     * Kinds other than picture, audio or file return here, leaving filePath and file untouched.
     * Without media, filePath keeps its old value but file is still replaced.
     */
    fun generateFullpath(context: Context) {
        val typeDir: String?
        if(this is PictureItem) {
            typeDir = context.getString(R.string.cloudwashp_diary_sync_dir_download_image)
        } else if(this is AudioItem) {
            typeDir = context.getString(R.string.cloudwashp_diary_sync_dir_download_record)
        } else if(this is FileItem) {
            typeDir = context.getString(R.string.cloudwashp_diary_sync_dir_download_file)
        } else {
            return
        }

        if(this.media != null) {
            // Each media id gets its own subfolder under the type directory, e.g.
            // "<typeDir>/42/<name.ext>".
            filePath = String.format("%s/%s", FileUtils.getAppDirectory(context, String.format("%s/%s", typeDir, this.media!!.id)),
                                    this.media!!.fileNameWithExtension)
            Logger2.debug(logTag, String.format("generateFullpath:: %s", filePath))
        }

        // The picture path must match the one isAvailable checks, or a downloaded picture is never
        // seen as available.
        this.file = if(this is PictureItem) {
            if(this.media != null){
                val filename = String.format("%s/%s/%s.%s",
                    context.cacheDir.absolutePath, context.getString(R.string.cloudwashp_diary_sync_dir_download_picture),
                    this.media!!.id, this.media!!.ext)
                TimePickerHelper().apply { text = filename }
            } else{
                TimePickerHelper()
            }
        } else if(this is AudioItem) {
            TimePickerHelper()
        } else if(this is FileItem) {
            TimePickerHelper()
        } else {
            null
        }
    }

    /**
     * Only pictures give a path. It stays null until generateFullpath has set file.
     */
    fun getAttachmentPath(): String? {
        return if(this is PictureItem) {
            this.file?.text
        } else if(this is AudioItem) {
            null
        } else if(this is FileItem) {
            null
        } else {
            null
        }
    }

    /// Sets the media and derives its kind and type name from the media type.
    fun assignMedia(media: DiaryMediaDTO) {
        this.media = media
        // media.type must be non-null or this throws. Any kind passed to the constructor is
        // overwritten here.
        this.kind = MediaType.fromType(media.type!!)
        this.typeName = kind.toString()
    }
}
