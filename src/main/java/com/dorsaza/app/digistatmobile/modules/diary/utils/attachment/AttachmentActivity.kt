/*
 * Routes the results of camera and file-picker requests to listeners that other code adds to
 * bitmapCallbacks and fileCallbacks before the request returns. A camera result passes the bitmap
 * from the result extras to every BitmapCallback, or passes null when none came back. A file
 * result is handled once per AttachmentFile entry. The picked content URI is sized through the
 * content resolver, copied into that entry's filePath and described as a FileDto sent to
 * onFileSuccess. A missing URI, non-positive size, failed copy or exception goes to onFileError
 * instead, and cancelled results are only logged before the base class sees every result.
 */
package com.dorsaza.app.digistatmobile.modules.diary.utils.attachment

import android.content.Intent
import android.graphics.Bitmap
import android.provider.OpenableColumns
import app.archive.Logger2
import app.attachment.AttachmentFile
import app.attachment.AttachmentType
import app.attachment.FileDto
import app.diary.ui.DiaryNoteFragment2
import app.style.BitmapCallback
import app.ui.util2.FileUtils
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import java.util.Locale
import java.util.UUID

open class AttachmentActivity : DGMBaseModuleActivity() {

    /**
     * Tag for this activity's own log lines; messages about a single picked file use that entry's
     * tag instead.
     */
    @JvmField
    val logTag: String = AttachmentActivity::class.java.simpleName

    /**
     * Listeners for camera results; this class only reads the list, so adding and removing entries
     * is up to callers, and with an empty list a captured image is logged and dropped.
     */
    @JvmField
    val bitmapCallbacks = ArrayList<BitmapCallback>()

    /**
     * Each entry supplies a destination folder (filePath), the activity whose content resolver is
     * queried, a log tag and the callback (item); every entry receives the same picked URI, so two
     * entries copy the file twice.
     */
    @JvmField
    val fileCallbacks = ArrayList<AttachmentFile>()

    /**
     * Dispatches camera and file-picker results to the registered callbacks.
     * @param requestCode Code of request.
     * @param resultCode Code of result.
     * @param data Data received as result, according to request code.
     */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.verbose(
            logTag,
            String.format(
                Locale.getDefault(),
                "onActivityResult: requestCode=%d, resultCode=%d, data=%s",
                requestCode,
                resultCode,
                data
            )
        )
        // Request codes other than the two handled here skip straight to the super call below.
        when (requestCode) {
            // camera capture
            10011 -> {
                if (resultCode == RESULT_OK) {
                    var bitmap: Bitmap? = null
                    if (data != null) {
                        val extras = data.extras
                        if (extras != null) {
                            // The cast is nullable, so a missing "data" key yields null rather
                            // than an exception.
                            bitmap = extras["data"] as Bitmap?
                            if (bitmap == null) {
                                Logger2.warn(logTag, "onActivityResult: WARN: bitmap is null!!")
                            }
                        } else {
                            Logger2.warn(logTag, "onActivityResult: WARN: extra is null! cannot capture image: no data to read")
                        }
                    }
                    // Listeners are called in both branches, so a successful capture always gets
                    // an answer, with null meaning no image could be read.
                    if (bitmap != null) {
                        for (callback in bitmapCallbacks) {
                            callback.onBitmapReady(bitmap)
                        }
                    } else {
                        Logger2.warn(logTag, "onActivityResult: WARN: bitmap is null")
                        for (callback in bitmapCallbacks) {
                            callback.onBitmapReady(null)
                        }
                    }
                } else {
                    // On cancel or failure no bitmap callback fires at all.
                    Logger2.debug(logTag, "onActivityResult: got no RESULT_OK")
                }
            }

            // file browsing
            10110 -> {

                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val fileUri = data.data
                        if (fileUri != null) {
                            // The try sits inside the loop, so an error for one entry reaches only
                            // that entry's callback and later entries are still processed.
                            for (file in fileCallbacks) {
                                val localFilePath = file.filePath
                                val callback = file.item
                                val activity = file.activity

                                Logger2.verbose(
                                    file.tag,
                                    String.format(
                                        "onFileSelected: file_uri=%s, callback=%s",
                                        fileUri,
                                        DiaryNoteFragment2::class.java.simpleName
                                    )
                                )

                                try {
                                    val fileName = FileUtils.getFileName(activity, fileUri)
                                    // The cursor is closed by use; the result is the SIZE column
                                    // as text, "Unknown" when that column is absent or null, and
                                    // null when the query returns no row or no cursor.
                                    val fileSize: String? = activity.contentResolver
                                        .query(
                                            fileUri, null, null,
                                            null, null, null
                                        )
                                        ?.use { returnCursor ->
                                            if (returnCursor.moveToFirst()) {
                                                val sizeIndex = returnCursor
                                                    .getColumnIndex(OpenableColumns.SIZE)
                                                if (sizeIndex != -1 && !returnCursor.isNull(sizeIndex))
                                                    returnCursor.getString(sizeIndex)
                                                else
                                                    "Unknown"
                                            } else {
                                                null
                                            }
                                        }

                                    // The extension keeps the dot, e.g. "scan.pdf" gives ".pdf"
                                    // for fromExtension.
                                    val nameForExtension = FileUtils.getFileName(activity, fileUri)
                                    val fileExtension = if (nameForExtension != null)
                                        nameForExtension.substring(nameForExtension.lastIndexOf("."))
                                    else
                                        ""

                                    val fileType: AttachmentType = AttachmentType.fromExtension(
                                        fileExtension
                                    )
                                    // A null size throws here and "Unknown" fails toLong, so both
                                    // end in the catch and report onFileError; "0" takes the else
                                    // branch, while "2048" proceeds to the copy.
                                    if (fileSize!!.toLong() > 0L) {
                                        // The copy reports success as a Boolean, and only true
                                        // produces a DTO.
                                        val newFile = FileUtils
                                            .copyToDirectory(activity, fileUri, localFilePath)
                                        if (newFile) {
                                            val newFileDto = FileDto()
                                            newFileDto.type = AttachmentType.UNKNOWN
                                            // A fresh random id per attach means picking the same
                                            // file twice yields two distinct DTOs.
                                            newFileDto.id = UUID.randomUUID().toString()
                                            // Path is folder plus "/" plus the picked name, e.g.
                                            // "notes" and "scan.pdf" give "notes/scan.pdf".
                                            newFileDto.path = localFilePath + "/" + fileName
                                            newFileDto.name = fileName
                                            newFileDto.size = fileSize
                                            newFileDto.type = fileType

                                            callback.onFileSuccess(newFileDto)
                                        } else {
                                            callback.onFileError()
                                        }
                                    } else {
                                        Logger2.warn(file.tag ,"onFileSelected: WARN: invalid file size!")
                                        callback.onFileError()
                                    }
                                } catch (e: Exception) {
                                    // Any exception raised in the try, including one thrown by
                                    // onFileSuccess, is logged and then reported as onFileError.
                                    Logger2.error(
                                        file.tag,
                                        "onFileSelected: ERROR! message: " + e.message
                                    )
                                    e.printStackTrace()
                                    callback.onFileError()
                                }
                            }
                        } else {
                            // Without a URI nothing can be copied, so every registered entry is
                            // told of the error.
                            for (file in fileCallbacks) {
                                Logger2.verbose(file.tag, String.format("onFileError"))
                                file.item.onFileError()
                            }
                            Logger2.debug(logTag, "File uri not found")
                        }
                    } else {
                        for (file in fileCallbacks) {
                            Logger2.verbose(file.tag, String.format("onFileError"))
                            file.item.onFileError()
                        }
                        Logger2.debug(logTag, "File uri not found")
                    }
                } else {
                    Logger2.debug(logTag, "User cancelled file browsing")
                }
            }
            else -> { }
        }
        // The base activity still receives every result after this dispatch, including codes
        // handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val INITIAL_VALUE = 0

    }
}
