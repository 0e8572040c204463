/*
 * Supplies one full-screen image page per MenuEntry to a ViewPager. A page whose file is already
 * on disk is decoded and shown at once; otherwise the spinner is made visible and a download
 * starts through the activity's service, with the page view handed to the callback. The items list
 * and bitmap map are the very objects the owning MediaViewerFragment passed in, so entries it adds
 * appear after notifyDataSetChanged. Each page is keyed by its own View.
 */
package app.vitalsigns.dataset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

import app.archive.Logger2;
import app.common.Bed;
import ui.menu.MenuEntry;
import resource.ResourceInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages full-screen images. Bitmaps decoded here go into the shared bitmapCache, keyed by
 * MenuEntry, and destroyItem recycles them.
 */
public final class MediaPagerAdapter extends PagerAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive; a cleared reference stops new
     * downloads.
     */
    public final WeakReference activityRef;
    public ArrayList items = null;
    public final MediaViewerFragment owner;
    /**
     * Overwritten by each instantiateItem with that page's spinner, so it points at the last page
     * created, not necessarily the visible one.
     */
    public View currentView = null;
    public HashMap bitmapCache = new HashMap();

    public MediaPagerAdapter(MediaViewerFragment owner, VSActivity activity,
                             ArrayList items, HashMap bitmapCache) {
        this.owner = owner;
        this.activityRef = new WeakReference(activity);
        this.items = items;
        this.bitmapCache = bitmapCache;
    }

    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are never reported as moved or removed, so notifyDataSetChanged keeps existing
        // pages and only creates pages for new positions.
        return PagerAdapter.POSITION_UNCHANGED;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated View itself as the page key, so identity comparison
        // suffices.
        return view == object;
    }

    /**
     * Erzeuge das View Element für ein Pager-Item.
     */
    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        Logger2.info("C", "InstantiateItem " + position);
        View view = LayoutInflater.from(collection.getContext()).inflate(R.layout.activity_full_screen_image, null);
        collection.addView(view);

        // Finde das Spinning Bar Control View
        this.currentView = view.findViewById(R.id.full_screen_image_activitiy_loading_spinner);

        MenuEntry media = (MenuEntry) this.items.get(position);

        Logger2.verbose("C", "downloadImageFile: media item=" + media);

        // Prüfe ob die ausgewählte Seite bereits runter geladen wurde
        File objDownloadFile = new File(media.getPath());
        if (objDownloadFile.exists()) {

            if (this.currentView != null) {this.currentView.setVisibility(View.VISIBLE);}

            // A file that exists but cannot be decoded makes decodeFile return null; the viewer is
            // then closed through the back-press dispatcher and the page is left empty.
            final Bitmap bitmap = BitmapFactory.decodeFile(media.getPath(), new BitmapFactory.Options());
            if (bitmap == null) {
                Logger2.error("C", "null bitmap decoded");
                this.owner.getActivity().getOnBackPressedDispatcher().onBackPressed();
                return view;
            }

            // Zeichne die Datei in das ImageView
            ImageView imageViewInt = (ImageView) view.findViewById(R.id.full_screen_image_activity_image_photoview);
            imageViewInt.setImageBitmap(bitmap);
            // Cached under the MenuEntry so that destroyItem can find the bitmap and recycle it.
            this.bitmapCache.put(media, bitmap);

            // Füge das Bild in die PagerView ein
            this.owner.viewPager.attachToImageView(imageViewInt, 10);

            if (this.currentView != null) {this.currentView.setVisibility(View.GONE);}
        } else {

            // With the activity gone there is no service to download through, so the page is
            // returned without spinner changes or a download.
            if (this.activityRef == null || this.activityRef.get() == null) {
                Logger2.warn("C", "downloadImageFile: WARN: detached");
                return view;
            }

            ResourceInfo info = new ResourceInfo(0);
            info.name = media.label;
            info.version = "jpg";
            info.size = media.getPath();
            info.md5 = "VITALSIGNS";

            if (this.currentView != null) {this.currentView.setVisibility(View.VISIBLE);}
            // Aufruf der Methode um das Bild runter zu laden.
            ((VSActivity) this.activityRef.get()).serviceHelper.service.alarmFilterHolder.downloadFileResource(info, new Bed(this, media, 1, view)::onResult);
        }
        return view;
    }

    /**
     * Destroys the child page and releases its bitmaps.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        Logger2.info("C", "DestroyItem " + position);

        // Cleanup alle Bitmaps
        View objHolder = (View) view;
        ImageView objImageView = objHolder.findViewById(R.id.full_screen_image_activity_image_photoview);
        if (objImageView != null) {

            Drawable objDrawable = objImageView.getDrawable();
            if (objDrawable != null) {
                // Assumes the drawable is a BitmapDrawable; any other drawable type throws
                // ClassCastException here.
                Bitmap objBitmap = ((BitmapDrawable) objDrawable).getBitmap();
                if (objBitmap != null) objBitmap.recycle();

            } else Logger2.warn("C", "destroyItem: WARN: imageView drawable is null!");
            // Clears the view's reference so it no longer draws the recycled bitmap.
            objImageView.setImageBitmap(null);

        } else Logger2.warn("C", "destroyItem: WARN: imageView not found!");

        // The lookup uses the entry now at position, so items must not have shifted since the page
        // was created, or the wrong bitmap, or none, is found.
        Object objItem = this.items.get(position);
        Bitmap objBitmap = (Bitmap) this.bitmapCache.get(objItem);
        if (objBitmap != null) {objBitmap.recycle(); this.bitmapCache.remove(this.items.get(position));}
        else Logger2.warn("C", "destroyItem: WARN: objBitmap not found in map!");

        // Lösche das View.
        collection.removeView((View) view);
    }
}
