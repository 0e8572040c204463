/*
 * Pages through a patient's media with a title that tracks the selected page. On first creation it
 * asks the vital-signs module for the media of mediaId; the reply arrives in onVSGetAllDatasets,
 * which turns a single record into a MenuEntry, appends it to mediaItems and jumps to page 0. The
 * item list and bitmap map are shared with MediaPagerAdapter, and selectedPosition records the
 * current page so a recreated view restores it instead of requesting again.
 */
package app.vitalsigns.dataset;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.ui.pinchtozoom.UMSPhotoViewPager;

import app.archive.Logger2;
import app.common.Bed;
import app.content.model.MediaItem;
import ui.menu.MenuEntry;
import app.content.model.MediaBase;
import app.error.ServerError;
import app.motion.MotionUtils;
import core.DomainItemContainer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows media of a patient in a ViewPager.
 */
public class MediaViewerFragment extends DomainRefreshFragment2 implements ViewPager.OnPageChangeListener {

    /**
     * Page the viewer jumps to once the single requested record has been loaded.
     */
    public static final int DEFAULT_POSITION = 0;

    /**
     * Hält alle UMSPhotoViewPager view Elemente für die Media-Seiten
     */
    public UMSPhotoViewPager viewPager;
    public MediaPagerAdapter adapter;
    /**
     * Activity title captured in onCreateView and put back in onStop.
     */
    public CharSequence savedTitle;
    public String patientName;
    public String mediaId = null;
    public ArrayList mediaItems = new ArrayList();//包含媒体条目的列表项
    /**
     * Passed to the adapter, which stores decoded bitmaps here and recycles them in destroyItem.
     */
    public final HashMap bitmapCache = new HashMap();
    /**
     * Null until a page is selected or media is loaded; a non-null value makes onCreateView skip
     * the media request.
     */
    public Integer selectedPosition = null;

    @Override
    public void onStart() {
        super.onStart();
        // Sets the title on each start, using page 0 when nothing is selected yet.
        this.onPageSelected(this.selectedPosition != null ? this.selectedPosition.intValue() : 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.activity.setTitle(this.savedTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Merke den bisherigen Titel
        this.savedTitle = this.activity.getTitle();

        Logger2.debug("C", "onCreateView");
        final View view = inflater.inflate(R.layout.fragment_media, container, false);
        ProgressBar loadingSpinner = (ProgressBar) view.findViewById(R.id.full_screen_image_activitiy_loading_spinner);
        if (this.selectedPatient != null) {
            datePicker = new com.google.android.material.datepicker.PatientHeader(view);
            if (activity.serviceHelper.service.isAnonymized()) datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
            else datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
        }

        // Instanziere den viewpager.
        this.viewPager = view.findViewById(R.id.full_screen_image_activity_view_pager);
        // Keeps one page on each side of the current one alive; pages further away go through
        // destroyItem, which frees their bitmaps.
        this.viewPager.setOffscreenPageLimit(1);

        this.adapter = new MediaPagerAdapter(this, this.activity, this.mediaItems, this.bitmapCache);

        this.viewPager.setAdapter(this.adapter);
        this.viewPager.addOnPageChangeListener(this);

        // Lade alle Media Inhalte
        if (this.selectedPosition != null) this.viewPager.setCurrentItem(this.selectedPosition);
        else this.activity.vsModule.requestMedias(this.mediaId);
        return view;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // NOP
    }

    @Override
    public void onPageSelected(int position) {
        int total = this.mediaItems.size();
        this.selectedPosition = position;

        // With 3 items at position 1, the base title is reformatted with 2 and 3; with one item or
        // none the index part is left out.
        String title = String.format(this.getString(R.string.mediaViewTitle), patientName);
        if (total > 1) {

            // Zeige Titel mit Index
            title = String.format(this.getString(R.string.mediaViewTitleWithPosition), title, position + 1, total);
        }

        this.activity.setTitle(title);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // NOP
    }

    /**
     * Blende die Remote-Menüeinträge aus.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an id the menu lacks, so the menu must contain all five ids.
        menu.findItem(R.id.actionRemote).setVisible(false);
        menu.findItem(R.id.actionRemoteOpenMedias).setVisible(false);
        menu.findItem(R.id.actionRemoteOpenMeasurements).setVisible(false);
        menu.findItem(R.id.actionRemoteOpenPatientAlarmHistory).setVisible(false);
        menu.findItem(R.id.actionRemoteToggleMuteAlarm).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onVSGetAllDatasets(ArrayList data, ServerError error) {
        super.onVSGetAllDatasets(data, error);

        Logger2.verbose("C", String.format("onVSGetMedias: error=%s, items=%s", error, data));
        if (error != null) {
            Logger2.error("C", error.formatMessage());
            return;
        }

        // Exactly one record is required, and zero or several leave the viewer empty.
        if (data.size() != 1) {
            Logger2.error("C", "trying to open image viewer with no image or more then one.");
            return;
        }
        // The single record must be a MediaItem, or this cast throws; its mediaType is set to 2
        // before it is built into a MenuEntry.
        MediaBase obj = (MediaItem) data.get(0);
        obj.mediaType = 2;
        // The builder gets the record and the defect-image drawable, which may be null, and
        // build() yields the entry the pager shows.
        Bed task = new Bed(getContext());
        task.second = obj;

        Drawable drawable = MotionUtils.getDrawableOrNull(getContext(), R.drawable.ic_drawable_defect_image);
        if (drawable == null) Logger2.warn("a", "setDrawable: WARN: drawable is null!");
        task.third = drawable;
        MenuEntry mediaItem = task.build();
        selectedPosition = DEFAULT_POSITION;
        mediaItems.add(mediaItem);

        // The adapter holds this same list, so notifying it makes the pager create the new page
        // before it is selected.
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(DEFAULT_POSITION);
    }
}
