package app.diary.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.archive.Logger2
import app.chart.data.ChartData
import app.diary.model2.DiaryNote
import app.diary.model2.PictureItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.ui.pinchtozoom.UMSPhotoViewPager

/**
 * Shows the pictures of a diary note one page each, opening on the picture at position.
 */
class PhotoViewerFragment(val note: DiaryNote) : DiaryFragment() {

    override val logTag: String = PhotoViewerFragment::class.java.simpleName

    /** Index in images of the picture shown first. */
    var position: Int = 0

    /** The note's attachments to page through; only the PictureItem entries are shown. */
    var images: List<Any?>? = null

    val items = ArrayList<PictureItem>()
    val bitmaps = HashMap<String, Bitmap>()
    var pager: UMSPhotoViewPager? = null
    var pagerAdapter: NotePictureAdapter? = null

    /** The patient whose notes are reopened when the viewer is left for the notes list. */
    val notesParams: ChartData?
        get() = patient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug(logTag, "onCreateView: note=%s, position=%d".format(note, position))
        val rootView = inflater.inflate(R.layout.photo_viewer_layout, container, false)

        items.clear()
        images?.filterIsInstanceTo(items)

        pager = rootView.findViewById(R.id.photo_pager)
        pager!!.offscreenPageLimit = 1
        pagerAdapter = NotePictureAdapter(this, diaryActivity, items, bitmaps)
        pager!!.adapter = pagerAdapter
        if (position in items.indices) {
            pager!!.currentItem = position
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        for (bitmap in bitmaps.values) {
            bitmap.recycle()
        }
        bitmaps.clear()
    }
}
