/*
 * Pager adapter that shows one picture attachment per page. The constructor copies the items and
 * the bitmaps already decoded; instantiateItem inflates a page, stores its loading, error and
 * image views in the adapter fields and calls loadPicture, which decodes a local file or asks the
 * activity to download the media. destroyItem recycles the page's bitmaps and drops the cached
 * one. The page count and the uuid lookups in destroyItem read owner.items rather than the
 * adapter's copied list.
 */
package app.diary.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.savedstate.SavedStateHelpers
import androidx.viewpager.widget.PagerAdapter
import app.archive.Logger2
import app.diary.model2.PictureItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import java.io.File
import java.lang.ref.WeakReference

class NotePictureAdapter(
    val owner: PhotoViewerFragment,
    activity: DRActivity?,
    items: List<PictureItem>,
    bitmaps: HashMap<String, Bitmap>
) : PagerAdapter() {

    /**
     * These point at the views of the page instantiated most recently; loadPicture and showLoading
     * act on them.
     */
    var imageView: ImageView? = null
    var loadingView: View? = null
    var errorView: View? = null

    /**
     * Held weakly so the adapter does not keep the activity alive; every use checks get() first.
     */
    val activityRef = WeakReference(activity)
    val items = ArrayList<PictureItem>()
    /**
     * Keyed by picture uuid; entries are added on decode and removed in destroyItem.
     */
    val bitmapCache = HashMap<String, Bitmap?>()


    /**
     * Copies the arguments, so later changes to the caller's list or map do not reach the adapter.
     */
    init {
        this.items.clear()
        this.items.addAll(items)

        bitmapCache.clear()
        bitmapCache.putAll(bitmaps)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Logger2.info("j", "InstantiateItem $position")
        // Inflated without a parent and then added to the container by hand.
        val v = LayoutInflater.from(container.context).inflate(R.layout.staff_picture_viewer_item, null)

        container.addView(v)

        loadingView = v.findViewById(R.id.loadingView)
        errorView = v.findViewById(R.id.errorView)
        imageView = v.findViewById(R.id.imageView)

        loadPicture(items[position])


        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, genericObj: Any) {
        Logger2.info("j", "DestroyItem $position")
        val view = genericObj as View
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        if (imageView != null) {
            val drawable = imageView.drawable
            if (drawable != null) {
                // Recycles the bitmap shown by the page before clearing the image.
                val objBitmap = (drawable as BitmapDrawable).bitmap
                objBitmap?.recycle()
            } else {
                Logger2.warn("j", "destroyItem: WARN: imageView drawable is null!")
            }
            imageView.setImageBitmap(null)
        } else {
            Logger2.warn("j", "destroyItem: WARN: imageView not found!")
        }

        // The uuid comes from owner.items at the same position, so both lists must stay in the
        // same order.
        val objBitmap = bitmapCache[owner.items[position].uuid]
        if (objBitmap != null) {
            // recycle the bitmap
            objBitmap.recycle()
            bitmapCache.remove(owner.items[position].uuid)

        } else {
            Logger2.warn("j", "destroyItem: WARN: objBitmap not found in map!")
        }

        // The page is removed only after its bitmaps are released.
        container.removeView(view)
    }

    override fun getCount(): Int {
        return owner.items.size
    }

    override fun isViewFromObject(view: View, data: Any): Boolean {
        return view === data
    }

    override fun getItemPosition(data: Any): Int {
        // POSITION_UNCHANGED means notifyDataSetChanged never recreates existing pages.
        return POSITION_UNCHANGED
    }

    fun loadPicture(pictureAttachment: PictureItem){
        SavedStateHelpers.logInfo("", 0, "j", arrayOfNulls<Any>(0))

        try {

            showLoading()

            // set the image content - open the file path
            if (pictureAttachment.filePath == null) {
                showLoading()
                openRemoteAttachment(pictureAttachment)

            } else {
                val file = File(pictureAttachment.filePath!!)
                if (!file.exists()) {
                    showLoading()
                    openRemoteAttachment(pictureAttachment)

                } else {
                    // decodeFile returns null for an unreadable or non-image file; the viewer then
                    // closes through a back press.
                    val bitmap = BitmapFactory.decodeFile(pictureAttachment.filePath, BitmapFactory.Options())
                    if (bitmap == null) {
                        Logger2.error("j", "null bitmap decoded")

                        activityRef.get()?.onBackPressedDispatcher?.onBackPressed()

                    } else {
                        imageView!!.setImageBitmap(bitmap)
                        // Cached so destroyItem can recycle it later by uuid.
                        bitmapCache[pictureAttachment.uuid] = bitmap
                        owner.pager!!.attachToImageView(imageView!!, 10)
                        loadingView?.visibility = View.GONE
                        errorView?.visibility = View.GONE
                    }
                }
            }
        } catch (ex: Exception) {
            Logger2.error("j", String.format("setImageContent::ERROR: %s", ex.message))

            activityRef.get()?.onBackPressedDispatcher?.onBackPressed()

        }

    }

    fun openRemoteAttachment(picture: PictureItem){
        // A download is requested only while the activity is alive, the picture is not on disk and
        // it has media.
        if (activityRef.get() != null && !picture.existsOnDisk(activityRef.get()!!)) {
            if (picture.media != null) {
                if (activityRef.get() != null) {

                    activityRef.get()!!.downloadPatientNoteMedia(
                        owner.patient!!.patientId,
                        picture.media!!.id!!.toString(),
                        picture.filePath!!
                    )

                }
            }
        }
    }

    fun showLoading(){
        loadingView?.visibility = View.VISIBLE
        errorView?.visibility = View.GONE
    }


}
