/*
 * Moves diary attachments into per-media cache folders and converts points and paths between value
 * and pixel coordinates through a chain of matrices. The two roles rely on separate constructors:
 * the Context constructor sets only the folder names, and the ViewPortHandler constructor sets
 * only the matrices and buffers, so calling the other role's methods on an instance throws
 * UninitializedPropertyAccessException. Value-to-pixel mapping applies the view matrix, the
 * handler's touch matrix, then the axes matrix. Pixel-to-value mapping applies their inverses in
 * reverse. fitMatrixToRect and resetTranslation set up the view and axes matrices before mapping.
 */
package app.ui.listeners

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import app.archive.Logger2
import app.diary.model2.AudioItem
import app.diary.model2.DiaryMedia
import app.diary.model2.FileItem
import app.diary.model2.PictureItem
import app.ui.util2.FileUtils
import chart.PointD
import chart.ViewPortHandler
import com.dorsaza.commonlib.exception.ErrorReporter
import java.io.File

/**
 * Helper class for Diary media handling and point/path transformations.
 */
class DiaryMediaHelper {
    private lateinit var tag: String

    private lateinit var context: Context

    /**
     * Names of cache subfolders, each read from a string resource; only the Context constructor
     * assigns them.
     */
    lateinit var photoFolder: String
    lateinit var audioFolder: String
    lateinit var docFolder: String
    lateinit var otherFolder: String
    lateinit var fallbackFolder: String

    /**
     * Leaves point2, the matrices and viewPortHandler unassigned, so the mapping methods fail on
     * an instance built here.
     */
    constructor(context: Context) {
        this.context = context
        tag = DiaryMediaHelper::class.java.simpleName
        photoFolder = context.getString(2131951953)
        audioFolder = context.getString(2131952009)
        docFolder = context.getString(2131952019)
        otherFolder = context.getString(2131951960)
        fallbackFolder = context.getString(2131952016)
    }

    /**
     * Copy file pointed from [DiaryMedia] attachment to the related cache folder.
     */
    fun copyAttachmentToCache(attach: DiaryMedia) {
        // The outer try reports any failure through ErrorReporter; the inner try further down only
        // logs copy failures, so those are not reported.
        try {
            if (attach.filePath.isNullOrEmpty()) {
                Logger2.warn(
                    tag,
                    "copyDiaryMediaToCacheFolder: WARNING: missing attachment filepath"
                )
                return
            }

            val media = attach.media
            if (media == null) {
                Logger2.warn(
                    tag,
                    "copyDiaryMediaToCacheFolder: WARNING: missing attachment media file"
                )
                return

            }

            val src = attach.filePath
            val dst: String

            // Each attachment subtype picks a subfolder keyed by media id: a PictureItem whose
            // media has id 42 and file name a.jpg gets the cache folder returned for
            // photoFolder/42, followed by /a.jpg.
            when (attach) {
                is PictureItem -> {
                    dst = "${
                        FileUtils.getCacheFolder(
                            context,
                            "$photoFolder/${media.id}"
                        )
                    }/${media.fileNameWithExtension}"
                }
                is AudioItem -> {
                    dst =
                        "${
                            FileUtils.getCacheFolder(
                                context,
                                "$audioFolder/${media.id}"
                            )
                        }/${media.fileNameWithExtension}"

                }
                is FileItem -> {
                    dst =
                        "${
                            FileUtils.getCacheFolder(
                                context,
                                "$otherFolder/${media.id}"
                            )
                        }/${media.fileNameWithExtension}"
                }
                else -> {
                    Logger2.warn(
                        tag,
                        "copyDiaryMediaToCacheFolder: WARNING: unknown attachment"
                    )
                    return
                }
            }

            Logger2.debug(
                tag,
                String.format("copyDiaryMediaToCacheFolder:: %s", dst)
            )
            // When filePath already equals the cache path, nothing is copied, so calling this
            // again after a move does nothing.
            if (dst != src) {
                try {
                    val dstFile = File(dst)
                    // An existing destination file is kept: nothing is copied or deleted and
                    // filePath stays unchanged, although the "moved" message below is still
                    // logged.
                    if (!dstFile.exists()) {
                        Logger2.verbose(tag, String.format("copyDiaryMediaToCacheFolder:try moving file from %s to %s", src, dst))
                        val srcFile = File(src!!)
                        FileUtils.copyFile(srcFile, dstFile)
                        // remove the source file once copied
                        srcFile.delete()
                        // update file reference
                        attach.filePath = dst
                        Logger2.verbose(tag, String.format("copyDiaryMediaToCacheFolder:deleting old file %s ", src))
                        FileUtils.deleteFile(
                            context,
                            src
                        )
                    }
                    Logger2.verbose(tag, String.format("copyDiaryMediaToCacheFolder:file moved from %s to %s", src, dst))
                } catch (ce: Exception) {
                    Logger2.error(tag,
                        String.format("copyDiaryMediaToCacheFolder: copy process exception=%s", ce.message))
                }
            }
        }
        catch (ex: Exception) {
            ErrorReporter.report(
                "copyDiaryMediaToCacheFolder: ERR: %s",
                1,
                tag,
                arrayOf<Any?>(ex.message)
            )
        }
    }

    /**
     * Buffer used by the point transformations.
     */
    private lateinit var point2: FloatArray

    /**
     * Map a value point to pixels.
     */
    fun mapPoint(x: Float, y: Float): PointD {
        // point2 is a shared buffer, so the mapped values are read back immediately, before
        // another call can overwrite them.
        point2[0] = x
        point2[1] = y

        mapPoints2(point2)

        return PointD.getInstance(point2[0].toDouble(), point2[1].toDouble())
    }

    /**
     * Maps pixel coordinates back to values by filling a new PointD, obtained from getInstance(0,
     * 0), in place through mapPointInto.
     */
    fun mapPointNew(x: Float, y: Float): PointD {
        val point = PointD.getInstance(0.0, 0.0)

        mapPointInto(x, y, point)

        return point
    }

    /**
     * Overwrites point.x and point.y with the inverse mapping of (x, y); the argument point is
     * changed and nothing is returned.
     */
    fun mapPointInto(x: Float, y: Float, point: PointD) {
        point2[0] = x
        point2[1] = y

        invertMapPoints(point2)

        point.x = point2[0].toDouble()
        point.y = point2[1].toDouble()
    }

    // value to pixel matrix
    private lateinit var matrixForView: Matrix

    // offset matrix
    private lateinit var matrixForAxes: Matrix

    /**
     * Scratch matrix that invertMapPoints reuses for each inverse in turn.
     */
    private lateinit var matrixInverse: Matrix

    private lateinit var viewPortHandler: ViewPortHandler

    private lateinit var valueBuffer: FloatArray

    private lateinit var matrixBuffer: Matrix

    /**
     * Every matrix starts as identity, so mapping leaves coordinates unchanged until
     * fitMatrixToRect and resetTranslation have run.
     */
    constructor(viewPortHandler: ViewPortHandler) {
        matrixForView = Matrix()
        matrixForAxes = Matrix()
        valueBuffer = FloatArray(1)
        matrixInverse = Matrix()
        point2 = FloatArray(2)
        matrixBuffer = Matrix()
        // unused buffer
        Matrix()
        this.viewPortHandler = viewPortHandler
    }

    /**
     * Order matters: value scaling and flipping first, then the handler's touch transform, then
     * the offset into the content rect; transformPath uses the same order.
     */
    fun mapPoints2(pts: FloatArray) {
        matrixForView.mapPoints(pts)
        viewPortHandler.matrixTouch.mapPoints(pts)
        matrixForAxes.mapPoints(pts)
    }

    /**
     * Reverses mapPoints2 by inverting and applying the axes, touch and view matrices in that
     * order, reusing matrixInverse for each step.
     */
    private fun invertMapPoints(pts: FloatArray) {
        with(matrixInverse) {
            reset()

            matrixForAxes.invert(this)
            mapPoints(pts)

            viewPortHandler.matrixTouch.invert(this)
            mapPoints(pts)

            matrixForView.invert(this)
            mapPoints(pts)
        }
    }

    /**
     * Set the value matrix from the given minimums and ranges, scaled to the content rect.
     */
    fun fitMatrixToRect(
        xMin: Float,
        deltaX: Float,
        deltaY: Float,
        yMin: Float
    ) {
        // Pixels per value unit: a 400 px wide content rect with deltaX 100 gives xScale 4; a
        // deltaX of 0 gives infinity, which becomes 0 below.
        val xScale = viewPortHandler.contentRect.width() / deltaX
        val yScale = viewPortHandler.contentRect.height() / deltaY

        // avoid an infinite scale on an empty range
        val scaleX = if (xScale.isInfinite()) 0f else xScale
        val scaleY = if (yScale.isInfinite()) 0f else yScale

        matrixForView.reset()
        // Translating first moves xMin to 0 before scaling, so with scale 4 the value xMin + 25
        // lands at 100; the negative y scale makes larger values go up on screen.
        matrixForView.postTranslate(-xMin, -yMin)
        matrixForView.postScale(scaleX, -scaleY)
    }

    /**
     * Reset the offset matrix and move it to the bottom left corner of the content rect.
     */
    fun resetTranslation() {
        matrixForAxes.reset()

        val contentRect = viewPortHandler.contentRect
        val chartHeight = viewPortHandler.chartHeight
        with(matrixForAxes) {
            // chartHeight - (chartHeight - contentRect.bottom) equals contentRect.bottom, so the
            // origin moves to the content rect's bottom-left corner, which matches the flipped y
            // scale.
            postTranslate(
                contentRect.left,
                chartHeight - (chartHeight - contentRect.bottom)
            )
        }
    }

    /**
     * Transforms the path in place with the same three matrices, in the same order as mapPoints2.
     */
    fun transformPath(p: Path) {
        with(p) {
            transform(matrixForView)
            transform(viewPortHandler.matrixTouch)
            transform(matrixForAxes)
        }
    }
}
