/*
 * Full-screen fragment that pages through a list of media items in a zoomable ViewPager backed by
 * ImagePagerAdapter. It keeps the host activity's title in step with the selected page.
 * onCreateView builds the patient header, the pager and its adapter; onStart replays the current
 * page to set the title, and onStop restores the saved title. When a server notification names the
 * dataset being shown, the view closes through an OK dialog. Download replies mark the matching
 * items as failed or ready and hand each one to the UI thread, and bitmaps in this fragment's map
 * are recycled when the connection drops.
 */
package app.vitals.datasets

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.cynelio.domain.DispatchRunnable2
import app.collections.ViewUtils
import app.error.ErrorInfo
import androidx.savedstate.SavedStateHelpers
import app.model4.PlaybackSession
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R.id
import com.dorsaza.app.digistatmobile.R.layout
import com.dorsaza.app.digistatmobile.R.string
import com.dorsaza.commonlib.ui.pinchtozoom.UMSPhotoViewPager
import core.DomainItemContainer

class PhotoViewerFragment(
    val actualDatasetId: String,
    val actualDatasetItemId: String,
    val rowName: String
) : VitalsBaseFragment3(), ViewPager.OnPageChangeListener {

    /**
     * The last selected page, kept so that a rebuilt view returns to it. It is null before any
     * selection.
     */
    var currentPosition: Int? = null
    var pagerAdapter: ImagePagerAdapter? = null
    var photoView: UMSPhotoViewPager? = null
    /**
     * The activity title captured in onCreateView and restored in onStop.
     */
    var savedTitle: CharSequence? = null

    /**
     * Both collections are passed to the adapter, which copies them at construction. Later changes
     * here do not reach those copies, although the adapter's getCount still reads this list.
     */
    val items =  ArrayList<PlaybackSession>()
    val bitmaps = HashMap<String, Bitmap>()

    //-----------------------------------------------------------------------------
    override fun onVTDisconnect()
    {
        super.onVTDisconnect()

        // Only bitmaps in this fragment's map are recycled. The map is then cleared, so a later
        // disconnect does not recycle them again.
        for (bitmap in bitmaps.values)
        {
            bitmap.recycle()
        }
        bitmaps.clear()
    }


    //-----------------------------------------------------------------------------
    override fun onPatientListResponse(patientID: String, extra2: String?, actualDatasetId: String?, errorInfo: ErrorInfo?)
    {
        // Errors are logged and never close the view.
        if (errorInfo != null)
        {
            ViewUtils.logError("onNotifyVTActualDatasetDeleted: ERR: %s", 1, "u", arrayOf<Any?>(errorInfo.formatMessage()))
            return
        }

        val ds = this.actualDatasetId

        // if I'm deleting the current task
        if (ds == actualDatasetId)
        {
            SavedStateHelpers.logDebug("onNotifyVTActualDatasetDeleted:: close current view, actualDatasetId: %s", 1, "u", arrayOf<Any?>(ds))

            // The dialog appears only when both the activity and its connection helper exist;
            // otherwise the match is silently ignored.
            val activity = vtActivity
            if (activity != null)
            {
                val connectionUIHelper = activity.connectionHelper
                if (connectionUIHelper != null)
                {
                    connectionUIHelper.showOkDialog(getString(string.patient_selection_deleted_so_close), BarcodeCallbackHandler(4, this))
                }
            }
        }
    }


    /**
     * Items are matched on media id alone; the dataset and item ids are not compared. For example,
     * two items that share remote id m1 both have inError set, and each gets its own post to the
     * UI thread.
     */
    override fun onVTDownloadActualDatasetMediaFileResponse(extra1: String?, actualDatasetID: String, itemID: String, mediaId: String?, extra2: String?, errorInfo: ErrorInfo?)
    {
        super.onVTDownloadActualDatasetMediaFileResponse(extra1, actualDatasetID, itemID, mediaId, extra2, errorInfo)

        if (errorInfo == null)
        {
            SavedStateHelpers.logInfo("onVTDownloadActualDatasetMediaFileResponse: mediaID=%s  OK!", 1, "u", arrayOf<Any?>(mediaId))
        }
        else
        {
            SavedStateHelpers.logWarn("onVTDownloadActualDatasetMediaFileResponse: WARN: mediaID=%s, error=%s", 2, "u", arrayOf<Any?>(mediaId, errorInfo))
        }

        val playbackSessions = ArrayList<PlaybackSession>()

        for (localMedia in this.items)
        {
            // Kotlin == is used here, so a null mediaId matches items whose remote id is also
            // null.
            if (localMedia.getRemoteId() == mediaId)
            {
                playbackSessions.add(localMedia)
            }
        }


        for (current in playbackSessions)
        {
            // update InError flag
            current.inError = errorInfo != null

            val activity = vtActivity
            if (activity != null)
            {
                // The flag is set before the post, so the runnable sees the updated state. No post
                // is made when there is no activity.
                activity.runOnUiThread(DispatchRunnable2(29, this, current))
            }
        }
    }


    //-----------------------------------------------------------------------------
    override fun onNotifyVTActualDatasetEdited(patientID: String, extra2: String?, actualDatasetId: String?, errorInfo: ErrorInfo?)
    {
        super.onNotifyVTActualDatasetEdited(patientID, extra2, actualDatasetId, errorInfo)

        if (errorInfo != null)
        {
            ViewUtils.logError("onNotifyVTActualDatasetEdited: ERR: %s", 1, "u", arrayOf<Any?>(errorInfo.formatMessage()))
            return
        }

        val ds = this.actualDatasetId

        // Handled the same way as onPatientListResponse: an edit to the dataset being shown closes
        // the view through the same dialog text.
        if (ds == actualDatasetId)
        {
            SavedStateHelpers.logDebug("onNotifyVTActualDatasetEdited:: close current view, actualDatasetId: %s", 1, "u", arrayOf<Any?>(ds))

            val activity = vtActivity
            if (activity != null)
            {
                val connectionUIHelper = activity.connectionHelper
                if (connectionUIHelper != null)
                {
                    connectionUIHelper.showOkDialog(getString(string.patient_selection_deleted_so_close), BarcodeCallbackHandler(4, this))
                }
            }
        }
    }


    //-----------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View?
    {
        Logger2.debug("u", "onCreateView")

        val rootView = inflater.inflate(layout.photo_viewer_layout, group, false)

        val pbLogin = rootView.findViewById<View>(com.dorsaza.app.digistatmobile.R.id.pic_progress) as ProgressBar

        // The header is built only when a patient is set. With a connected service it shows the
        // patient's item; otherwise showPatient formats it with the activity's patient format.
        if (this.currentPatient != null)
        {
            this.notifier = PatientHeader(rootView)

            val activity: BaseActivity? = this.vtActivity
            if (activity != null && activity.serviceHelper?.service?.isConnected() == true)
            {
                this.notifier?.showItem(this.currentPatient!!.item, this.vtActivity?.serviceHelper?.service?.isConnected() == true)
            }
            else
            {
                this.notifier?.showPatient(this.context, this.vtActivity?.patientFormat, DomainItemContainer(this.currentPatient!!.item))
            }
        }

        // The title is saved before onPageSelected overwrites it.
        this.savedTitle = this.vtActivity?.title
        this.photoView = rootView.findViewById<View>(com.dorsaza.app.digistatmobile.R.id.photo_pager) as UMSPhotoViewPager

        // One page on each side of the current one stays instantiated, so up to three pages hold
        // decoded bitmaps at once.
        this.photoView!!.setOffscreenPageLimit(1)

        // The adapter copies items and bitmaps at this point.
        this.pagerAdapter = ImagePagerAdapter(this, this.vtActivity, this.items, this.bitmaps)

        this.photoView!!.setAdapter(this.pagerAdapter)
        this.photoView!!.addOnPageChangeListener(this)

        // if currentPosition is not null
        if (this.currentPosition != null)
        {
            // Restores the page when the view is rebuilt on the same fragment instance.
            this.photoView!!.setCurrentItem(this.currentPosition!!)
        }

        val activity = this.activity
        if (activity != null)
        {
            // Lets the activity rebuild its options menu for this screen.
            activity.invalidateOptionsMenu()
            return rootView
        }

        return rootView
    }


    //-----------------------------------------------------------------------------
    override fun onPageScrollStateChanged(state: Int)
    {
    }


    //-----------------------------------------------------------------------------
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    {
    }


    //-----------------------------------------------------------------------------
    override fun onPageSelected(position: Int)
    {
        // The position is stored before the activity check, so onStart can replay it even when the
        // title could not be set.
        this.currentPosition = position

        // calculate total items
        val count = this.items.size
        val title = String.format(getString(string.pager_default_title), this.rowName)

        // if I've at least two elements
        if (count > 1)
        {
            // get host activity
            val activity = this.vtActivity
            if (activity == null)
                return

            // update activity title with main title/current position/number of pages
            val pageTitle = getString(string.pager_default_title_with_position)
            // For example, position 1 with three items passes rowName, 2 and 3 to the format.
            activity.title = String.format(pageTitle, this.rowName, position + 1, count)
        }
        else
        {
            // get host activity
            val activity = this.vtActivity
            if (activity == null)
                return

            // update activity title with main title
            activity.title = title
        }
    }


    //-----------------------------------------------------------------------------
    override fun onStart()
    {
        super.onStart()

        // The selection is replayed so the title is set again each time the fragment starts.
        // INITIAL_POSITION is used when nothing has been selected yet.
        val activePage = this.currentPosition
        if (activePage != null)
            onPageSelected(activePage)
        else
            onPageSelected(INITIAL_POSITION)
    }


    //-----------------------------------------------------------------------------
    override fun onStop()
    {
        super.onStop()

        val activity = this.vtActivity
        if (activity != null)
            // Restores the title saved in onCreateView; a null saved title is assigned as it is.
            activity.title = this.savedTitle
    }

    companion object
    {
        const val INITIAL_POSITION = 0
    }
}
