/*
 * Backs a swipeable photo pager. Each page inflates a layout, and setImageContent either decodes a
 * cached media file into the page's ImageView or shows a spinner while it asks the host activity
 * to download the file. The activity is held weakly, so each step that needs it stops quietly once
 * the activity is gone. Decoded bitmaps go into this adapter's own map, keyed by session id, and
 * destroyItem recycles them when a page is removed. Each instantiateItem overwrites the four view
 * fields, so setImageContent and the show*State methods act on the page inflated most recently.
 */
package app.vitals.datasets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import app.archive.Logger2
import app.collections.ViewUtils
import androidx.savedstate.SavedStateHelpers
import app.model4.PlaybackSession
import com.dorsaza.app.digistatmobile.R.id
import com.dorsaza.app.digistatmobile.R.layout
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import java.io.File
import java.lang.ref.WeakReference

//-----------------------------------------------------------------------------
class ImagePagerAdapter(
    val fragment: PhotoViewerFragment,
    activity: VTActivity?,
    itemLocals: ArrayList<PlaybackSession>,
    initialBitmaps: HashMap<String, Bitmap>
) : PagerAdapter()
{
    /**
     * Snapshot of the list passed in. instantiateItem reads pages from this copy, while getCount
     * and destroyItem read the fragment's live list.
     */
    val items = ArrayList<PlaybackSession>()
    /**
     * This is its own map, filled from the caller's map at construction. Later puts and removals
     * change only this map.
     */
    val bitmaps = HashMap<String, Bitmap>()
    /**
     * Held weakly so the adapter does not keep the activity alive. Each use reads the reference
     * again and bails out on null.
     */
    val activityRef: WeakReference<VTActivity>

    /**
     * These point to the views of the page inflated last. They stay null until the first
     * instantiateItem, which is why the state methods check each one.
     */
    var loadingView: View? = null
    var imageView: ImageView? = null
    var messageView: View? = null
    var errorIcon: AppCompatImageView? = null


    init
    {
        items.clear()
        items.addAll(itemLocals)
        bitmaps.clear()
        bitmaps.putAll(initialBitmaps)

        this.activityRef = WeakReference<VTActivity>(activity)
    }


    //-----------------------------------------------------------------------------
    fun downloadFromServer(media: PlaybackSession)
    {
        // A download is requested only when an activity exists, the media has remote info and no
        // cached copy is present. Otherwise the call does nothing, so repeated calls for a cached
        // item are harmless.
        try
        {
            val activity = this.activityRef.get()
            if (activity == null)
                return

            val view = this.fragment
            if (!media.hasRemoteInfo())
                return

            if (activity.isMediaCached(media))
                return

            // If the current patient is null, the !! below throws, and the catch turns that into a
            // log line instead of a crash.
            val pd = view.currentPatient
            activity.downloadDatasetMedia(pd!!.patientId, view.actualDatasetId, view.actualDatasetItemId, media)
        }
        catch (e: Exception)
        {
            ViewUtils.logError("downloadFromServer::ERR: %s", 1, "u", arrayOf<Any?>(e.message))
        }
    }


    //-----------------------------------------------------------------------------
    fun setImageContent(media: PlaybackSession)
    {
        SavedStateHelpers.logDebug("", 0, "u", arrayOf<Any?>())

        try
        {
            // Every call starts from the spinner, and the branches below switch to the image or
            // error layout.
            this.showLoadingState()

            val activityRef = this.activityRef
            val activity = activityRef.get()
            // A missing activity is treated like an uncached file. downloadFromServer then returns
            // at once, and the spinner stays up.
            if (activity == null || !activity.isMediaCached(media))
            {
                // The fragment sets inError from the last download reply. A failed download
                // therefore shows the error icon instead of requesting the file again.
                if (media.inError)
                {
                    this.showErrorState()
                    return
                }

                this.showLoadingState()
                downloadFromServer(media)
                return
            }

            // The reference is read again because it may have been cleared since the check above.
            // If it was, the else branch asks for a download, and that call also stops on a null
            // activity.
            val activity2 = this.activityRef.get()
            if (activity2 != null)
            {
                val mediaPath = activity2.resolveMediaPath(media)
                // The resolved path is written back onto the media object as its label.
                media.label = mediaPath
                val file = File(mediaPath)
                if (!file.exists())
                {
                    this.showErrorState()
                    return
                }


                val options = BitmapFactory.Options()
                // decodeFile returns null instead of throwing for unreadable or non-image data;
                // that case is handled just below.
                val bitmap = BitmapFactory.decodeFile(mediaPath, options)
                if (bitmap == null)
                {
                    Logger2.error("u", "null bitmap decoded")
                    this.showErrorState()
                    return
                }

                this.imageView!!.setImageBitmap(bitmap)

                // save decoded bitmap into bitmap map
                bitmaps.put(media.sessionId, bitmap)

                // The pager's zoom support is attached only after a bitmap has been set on the
                // ImageView.
                this@ImagePagerAdapter.fragment.photoView!!.attachToImageView(this.imageView!!, 10)

                // Ready layout: the spinner and error icon are hidden, and the message view and
                // image are shown.
                if (this.loadingView != null)
                {
                    this.loadingView!!.visibility = View.GONE
                }
                if (this.messageView != null)
                {
                    this.messageView!!.visibility = View.VISIBLE
                }
                if (this.imageView != null)
                {
                    this.imageView!!.visibility = View.VISIBLE
                }
                if (this.errorIcon != null)
                {
                    this.errorIcon!!.visibility = View.GONE
                }

                return
            }
            else
            {
                downloadFromServer(media)
                return
            }
        }
        catch (e: Exception)
        {
            Logger2.error("u", String.format("setImageContent::ERROR: %s", e.message))

            // Any failure while binding leaves the screen by dispatching a back press through the
            // activity.
            val activity2 = this.activityRef.get()
            if (activity2 != null)
            {
                val onBackPressedDispatcher = activity2.onBackPressedDispatcher
                onBackPressedDispatcher?.onBackPressed()
            }
        }
    }


    //-----------------------------------------------------------------------------
    fun showErrorState()
    {
        // Error layout: the message view and error icon are shown, and the spinner and image are
        // hidden. Any view that is still null is skipped.
        if (this.loadingView != null)
        {
            this.loadingView!!.visibility = View.GONE
        }
        if (this.messageView != null)
        {
            this.messageView!!.visibility = View.VISIBLE
        }
        if (this.imageView != null)
        {
            this.imageView!!.visibility = View.GONE
        }
        if (this.errorIcon != null)
        {
            this.errorIcon!!.visibility = View.VISIBLE
        }
    }


    //-----------------------------------------------------------------------------
    fun showLoadingState()
    {
        // Loading layout: only the spinner is visible.
        if (this.loadingView != null)
        {
            this.loadingView!!.visibility = View.VISIBLE
        }
        if (this.messageView != null)
        {
            this.messageView!!.visibility = View.GONE
        }
        if (this.imageView != null)
        {
            this.imageView!!.visibility = View.GONE
        }
        if (this.errorIcon != null)
        {
            this.errorIcon!!.visibility = View.GONE
        }
    }


    //-----------------------------------------------------------------------------
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any)
    {
        Logger2.info("u", "DestroyItem $position")

        // instantiateItem returns the root view itself as the page object, so this cast holds for
        // pages this adapter created.
        val root = obj as View

        val imageView = root.findViewById<ImageView?>(id.imageView)
        if (imageView != null)
        {
            val drawable = imageView.drawable
            if (drawable != null)
            {
                // The cast relies on the drawable being a BitmapDrawable, which is what
                // setImageBitmap installs.
                val objBitmap = (drawable as BitmapDrawable).bitmap
                objBitmap?.recycle()
            }
            else
            {
                Logger2.warn("u", "destroyItem: WARN: imageView drawable is null!")
            }
            // Clearing the image keeps the view from drawing the bitmap that was just recycled.
            imageView.setImageBitmap(null as Bitmap?)
        }
        else
        {
            Logger2.warn("u", "destroyItem: WARN: imageView not found!")
        }

        // delete bitmap inside the bitmaps map
        val item = fragment.items[position]
        // The lookup uses the session id at this position in the fragment's list. The bitmap found
        // may be the same one the ImageView held.
        val objBitmap = bitmaps[item.sessionId]
        if (objBitmap != null)
        {
            objBitmap.recycle()
            bitmaps.remove(item.sessionId)
        }
        else
        {
            Logger2.warn("u", "destroyItem: WARN: objBitmap not found in map!")
        }

        container.removeView(root)
    }


    //-----------------------------------------------------------------------------
    override fun getCount(): Int
    {
        // The page count follows the fragment's list, not the snapshot in items.
        return fragment.items.size
    }


    //-----------------------------------------------------------------------------
    override fun getItemPosition(`object`: Any): Int
    {
        // Pages are never recreated or moved when notifyDataSetChanged is called.
        return PagerAdapter.POSITION_UNCHANGED
    }


    //-----------------------------------------------------------------------------
    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        Logger2.info("u", "InstantiateItem $position")

        // The layout is inflated without a parent, so the root's layout_ attributes are dropped
        // and the container applies its defaults in addView.
        val rootView = LayoutInflater.from(container.context).inflate(layout.photoview_item, null)
        container.addView(rootView)

        this.loadingView = rootView.findViewById<View?>(id.loading_view)
        this.messageView = rootView.findViewById<View?>(id.progress_bar_message)
        this.imageView = rootView.findViewById<ImageView?>(id.imageView)
        this.errorIcon = rootView.findViewById<AppCompatImageView?>(id.error_icon)

        // The view fields now point at this page, so setImageContent fills it.
        this.setImageContent(items[position])

        return rootView
    }


    //-----------------------------------------------------------------------------
    override fun isViewFromObject(view: View, `object`: Any): Boolean
    {
        return view === `object`
    }
}
