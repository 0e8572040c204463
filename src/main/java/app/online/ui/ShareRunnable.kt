/*
 * Captures the visible window of a MicrobiologyFragment and shares it, with each step posting a
 * new instance of this class for the next one. The chain starts at step 1, which sleeps on a
 * background thread and posts the capture step (any value other than 0 or 1) to the UI thread.
 * That step starts step 0 on a new thread, and step 0 saves the image to the cache directory and
 * then shares or opens it. fragment.headerBitmap is the only link between the capture step and
 * step 0; step 0 clears it after a successful save.
 */
package app.online.ui

import com.dorsaza.app.digistatmobile.R
import android.graphics.Bitmap
import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.motion.MotionUtils
import app.reflect.model.BitmapSaver
import app.util.ToastUtils
import app.util3.AppUtils
import java.io.File

class ShareRunnable(
    private val fragment: MicrobiologyFragment,
    private val shareAsImage: Boolean,
    private val step: Int
) :
    Runnable {

    /**
     * Takes and shares a screenshot. [step] 0 saves and shares the captured screenshot,
     * 1 waits in a background thread, any other value captures the bitmap on the UI thread.
     */
    override fun run() {
        when (step) {
            0 -> {
                // Runs on a background thread started by the capture step, after headerBitmap has
                // been set.
                val outputPath: String = fragment.context!!.cacheDir.absolutePath
                val olModule = fragment.olActivity!!.olModule!!
                val imgExtension = if (shareAsImage) ".jpg" else ".png"
                // The file name depends only on the module title and the format, so repeated
                // shares for the same module overwrite one cache file.
                val imgFilename = String.format("%s/%s_share%s", outputPath, olModule.title, imgExtension)
                var tmpLog = String.format("takeOLScreenshot: img filename: %s", imgFilename)
                Logger2.verbose(fragment.logTag, tmpLog)
                val imgFile = File(imgFilename)
                val compressFormat = if (shareAsImage) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                // A null headerBitmap yields false and takes the failure branch. The quality value
                // matters only for JPEG.
                val ret = fragment.headerBitmap?.let { BitmapSaver.save(
                    it,
                    imgFilename,
                    compressFormat,
                    95 // Store in reasonable quality
                ) } ?: false
                Logger2.warn(
                    fragment.logTag,
                    String.format("takeOLScreenshot: compressedAndSaveBitmapToFile ret=%s", ret)
                )
                if (ret) {
                    // The bitmap is dropped only after it is written; a failed save leaves it set.
                    fragment.headerBitmap = null
                    if (shareAsImage) {
                        // JPEG output is shared along with a patient label and page parameters;
                        // PNG output is only opened in a viewer.
                        ShareHelper.shareScreenshotWithLink(
                            fragment.olActivity!!,
                            AppUtils.buildPatientLabel(fragment.olActivity!!, fragment.olItem),
                            AppUtils.buildPatientPageParams(fragment.olItem, fragment.currentPage),
                            olModule.title.orEmpty(),
                            olModule.identifier.orEmpty(),
                            imgFile
                        )
                    } else {
                        ShareHelper.viewImage(fragment.olActivity!!, imgFile)
                    }
                } else {
                    tmpLog = "takeOLScreenshot: WARN: bitmap save failed!"
                    Logger2.warn(fragment.logTag, tmpLog)
                    ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.screenshot_failed_msg))
                }
            }
            1 -> try {
                // wait a bit for the UI to react...
                Thread.sleep(200)
                // The capture must run on the UI thread, so this thread posts it there instead of
                // capturing itself.
                fragment.olActivity!!.runOnUiThread(ShareRunnable(fragment, shareAsImage, 2))
            } catch (e: Exception) {
                Logger2.error(fragment.logTag, e.message)
                ToastUtils.showToast(
                    fragment.requireContext(),
                    fragment.getString(R.string.screenshot_error_prefix) + e.message
                )
            }
            else -> {
                // Hide the share button while capturing the screen.
                fragment.buttonShare.visibility = View.GONE
                // The share button is hidden, the window captured and the button shown again, all
                // in this one UI-thread call.
                fragment.headerBitmap = MotionUtils.captureWindowBitmap(fragment.activity)
                fragment.buttonShare.visibility = View.VISIBLE
                // If nothing was captured, the chain stops here without any message.
                if (fragment.headerBitmap != null) {
                    Thread(ShareRunnable(fragment, shareAsImage, 0)).start()
                }
            }
        }
    }
}
