/*
 * Captures the visible window of a LaboratoryPageFragment and shares it, with each step posting a
 * new instance of this class for the next one. Step 0 sleeps on a background thread and then posts
 * step 1 to the UI thread. Step 1 captures the window and starts step 2 on a new thread, which
 * writes the image to the cache directory and then shares or opens it. The bitmap travels between
 * steps only through fragment.bitmap: step 1 sets it, and step 2 clears it after a successful
 * save. The chain is meant to start at step 0.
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

class ScreenshotRunnable(
    private val fragment: LaboratoryPageFragment,
    private val shareAsImage: Boolean,
    private val step: Int
) : Runnable {
    /**
     * Takes and shares a screenshot of the page. [step] 0 waits in a background thread,
     * 1 captures the bitmap on the UI thread, any other value saves and shares it in a background thread.
     */
    override fun run() {
        when (step) {
            // Any exception from the sleep or from posting to the UI thread is logged, and its
            // message is shown after the error prefix.
            0 -> try {
                // wait a bit for the UI to react...
                Thread.sleep(200)
                fragment.olActivity!!.runOnUiThread(
                    ScreenshotRunnable(
                        fragment,
                        shareAsImage,
                        1
                    )
                )
            } catch (e: Exception) {
                Logger2.error(fragment.logTag, e.message)
                ToastUtils.showToast(
                    fragment.requireContext(),
                    fragment.getString(R.string.screenshot_error_prefix) + e.message
                )
            }
            1 -> {
                // Hide the share button while capturing the screen.
                fragment.buttonShare.visibility = View.GONE
                // Hiding, capturing and showing the button again all happen in this one UI-thread
                // call.
                fragment.bitmap = MotionUtils.captureWindowBitmap(fragment.activity)
                fragment.buttonShare.visibility = View.VISIBLE
                // A null capture ends the chain here without a toast.
                if (fragment.bitmap != null) {
                    Thread(ScreenshotRunnable(fragment, shareAsImage, 2)).start()
                }
            }
            else -> {
                val outputPath: String = fragment.context!!.cacheDir.absolutePath
                val olModule = fragment.olActivity!!.olModule!!
                val imgExtension = if (shareAsImage) ".jpg" else ".png"
                // The name is built from the module title, so each new share for the same module
                // overwrites the file; a null title is formatted as the text null.
                val imgFilename = String.format("%s/%s_share%s", outputPath, olModule.title, imgExtension)
                var tmpLog = String.format("takeOLScreenshot: img filename: %s", imgFilename)
                Logger2.verbose(fragment.logTag, tmpLog)
                val imgFile = File(imgFilename)
                val compressFormat = if (shareAsImage) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                // A missing bitmap counts as a failed save. The quality of 95 applies to JPEG;
                // Android ignores it for PNG.
                val ret = fragment.bitmap?.let { BitmapSaver.save(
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
                    // The bitmap is released only after a successful save; on failure it stays on
                    // the fragment.
                    fragment.bitmap = null
                    if (shareAsImage) {
                        // JPEG output is shared with a patient label and page link; PNG output is
                        // only opened for viewing.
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
        }
    }
}
