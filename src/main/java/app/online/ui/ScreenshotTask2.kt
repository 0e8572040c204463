/*
 * Takes a screenshot of the widgets screen and shares it as a chain of three runs of this class,
 * selected by the action code. Action 0 waits 200 ms and then posts action 1 to the UI thread.
 * Action 1 hides the share button, captures the window into owner.chartBitmap, restores the
 * button, and starts a new thread for action 2. Action 2 writes that bitmap to the cache
 * directory. It then either shares the file with a patient link (JPEG) or opens it for viewing
 * (PNG). useJpeg is carried unchanged through every stage.
 */
package app.online.ui

import android.graphics.Bitmap
import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.reflect.model.BitmapSaver
import app.motion.MotionUtils
import common.ToastUtils
import app.util3.AppUtils
import com.dorsaza.app.digistatmobile.R
import java.io.File

class ScreenshotTask2(
    private val owner: OnlineWidgetsFragment,
    private val useJpeg: Boolean,
    private val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                try {
                    // This blocks the calling thread. An interruption or any failure while posting
                    // is logged and shown as a toast, and the chain stops there.
                    Thread.sleep(200)
                    owner.olActivity!!.runOnUiThread(ScreenshotTask2(owner, useJpeg, 1))
                } catch (e: Exception) {
                    Logger2.error(owner.logTag, e.message)
                    ToastUtils.showToast(
                        owner.context,
                        owner.getString(R.string.online_error) + e.message
                    )
                }
            }

            1 -> {
                // hide the share button so it does not appear in the capture
                owner.buttonShare.visibility = View.GONE

                owner.chartBitmap = MotionUtils.captureWindowBitmap(owner.activity)

                owner.buttonShare.visibility = View.VISIBLE

                // If the capture returns null, the chain ends silently with no toast.
                if (owner.chartBitmap != null) {
                    // Saving the file happens on a separate thread so compression does not run on
                    // the UI thread.
                    Thread(ScreenshotTask2(owner, useJpeg, 2)).start()
                }
            }

            else -> {
                val localTempPath = owner.context!!.cacheDir.absolutePath
                // For example, a module titled Vitals with useJpeg true gives
                // "<cacheDir>/Vitals_share.jpg".
                val fileUrl =
                    String.format(
                        "%s/%s_share.%s",
                        localTempPath,
                        owner.olActivity!!.olModule!!.title,
                        if (useJpeg) "jpg" else "png"
                    )
                Logger2.verbose(
                    owner.logTag,
                    String.format("takeOLScreenshot: img filename: %s", fileUrl)
                )
                val file = File(fileUrl)

                // A null bitmap or a failed save both give false. Android's PNG encoder ignores
                // the quality value, so 95 only affects JPEG.
                val ret = owner.chartBitmap?.let { BitmapSaver.save(
                    it,
                    fileUrl,
                    if (useJpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                    95
                ) } ?: false
                Logger2.warn(
                    owner.logTag,
                    String.format("takeOLScreenshot: compressedAndSaveBitmapToFile ret=%s", ret)
                )
                if (ret) {
                    // The bitmap reference is cleared only after a successful save. On failure it
                    // stays set.
                    owner.chartBitmap = null

                    // JPEG output is shared together with patient page parameters built from
                    // olItem and currentPage. PNG output is only opened for viewing.
                    if (useJpeg) {
                        val module = owner.olActivity!!.olModule
                        // olItem?.item!! throws when olItem is null.
                        val parentTitle = owner.getString(R.string.patient) + " " +
                                owner.olItem?.item!!.bed.name

                        ShareHelper.shareScreenshotWithLink(
                            owner.olActivity!!,
                            parentTitle,
                            AppUtils.buildPatientPageParams(
                                owner.olItem,
                                owner.currentPage
                            ),
                            module!!.title.orEmpty(),
                            module.identifier.orEmpty(),
                            file
                        )
                    } else
                        ShareHelper.viewImage(
                            owner.olActivity!!,
                            file
                        )
                } else {
                    Logger2.warn(owner.logTag, "takeOLScreenshot: WARN: bitmap save failed!")
                    ToastUtils.showToast(
                        owner.context,
                        owner.getString(R.string.error_request)
                    )
                }
            }
        }
    }
}
