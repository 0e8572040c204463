/*
 * Captures the online view as an image and hands it on for sharing, as a chain of steps chosen by
 * mode. Any mode other than 1 or 2 sleeps 200 ms on the calling thread and then posts a mode-1
 * task to the UI thread. Mode 1 captures the window into owner.chartBitmap and, if that succeeds,
 * starts a new thread running mode 2. Mode 2 saves the bitmap to the cache directory and either
 * shares it or opens it. owner.chartBitmap is the shared state that carries the image from capture
 * to save.
 */
package app.online.ui

import android.graphics.Bitmap
import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.motion.MotionUtils
import app.util3.AppUtils
import app.reflect.model.BitmapSaver
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import java.io.File

/**
   * Takes a screenshot of the online view and shares it; the mode selects the step:
   * wait before capturing, capture on the UI thread, save and share the image
   */
  class ScreenshotTask( owner: OnlineWidgetsFragment2, jpeg: Boolean, mode: Int ) : Runnable
  {
    private var owner: OnlineWidgetsFragment2 = owner
    private val mode : Int = mode
    private val jpeg : Boolean = jpeg

    // *** Method *** //

    /**
     * Performs the step selected by the mode
     */
    override fun run()
    {
      when( mode )
      {
        1 ->
        {
          // The share button is hidden during the capture so it does not appear in the image.
          owner.buttonShare.visibility = View.GONE
          owner.chartBitmap = MotionUtils.captureWindowBitmap( owner.activity )
          owner.buttonShare.visibility = View.VISIBLE

          if( owner.chartBitmap != null )
            // Saving and sharing run on a separate thread, off the UI thread.
            Thread( ScreenshotTask( owner, jpeg, 2 )).start()
        }

        2 ->
        {
          val path: String = owner.context!!.cacheDir.absolutePath
          // For a module title "Vitals" with jpeg true, this gives "<cacheDir>/Vitals_share.jpg";
          // a null title is formatted as "null".
          val filename = String.format( "%s/%s_share%s", path, owner.olActivity!!.olModule!!.title, if( jpeg ) ".jpg" else ".png" )
          Logger2.verbose( owner.logTag, String.format( "takeOLScreenshot: img filename: %s", filename ))
          val file = File( filename )

          // With no bitmap, bRet is false and the error branch shows a toast.
          var bRet = owner.chartBitmap?.let { BitmapSaver.save( it, filename,
            if( jpeg ) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 95) } ?: false

          androidx.savedstate.SavedStateHelpers.logWarn( "takeOLScreenshot: compressedAndSaveBitmapToFile ret=%s", 1, owner.logTag, arrayOf<Any?>( bRet ))

          if( bRet )
          {
            // The bitmap is released once it is on disk.
            owner.chartBitmap = null

            // A JPEG is shared together with patient and page parameters, while a PNG is only
            // opened in a viewer.
            if( jpeg )
            {
              val olModule         = owner.olActivity!!.olModule
              val patientIdentifer = AppUtils.buildPatientLabel( owner.olActivity!!, owner.patientHolder )
              val currentPage      = owner.currentPage
              val title            = olModule!!.title
              val identifier       = olModule.identifier
              val param: HashMap<String, String> = AppUtils.buildPatientPageParams( owner.patientHolder, currentPage )

              ShareHelper.shareScreenshotWithLink( owner.olActivity!!, patientIdentifer, param, title.orEmpty(), identifier.orEmpty(), file )
            }
            else
            {
              ShareHelper.viewImage( owner.olActivity!!, file )
            }
          }
          else
          {
            val errormsg = owner.getString( R.string.msg_error_generating_screenshot )
            Logger2.warn( owner.logTag, "takeOLScreenshot: WARN: bitmap save failed!" )
            ToastUtils.showToast( owner.requireContext(), errormsg )
          }

        }

        else ->
        {
          try
          {
            // The delay runs before the capture is posted, so the capture happens later on the UI
            // thread.
            Thread.sleep( 200 )
            owner.olActivity!!.runOnUiThread( ScreenshotTask( owner, jpeg, 1 ))
          }
          catch( e: Exception )
          {
            val errormsg = owner.getString( R.string.msg_screenshot_error )
            Logger2.error( owner.logTag, e.message )
            ToastUtils.showToast( owner.requireContext(), errormsg + e.message )
          }
        }
      }
    }
  }
