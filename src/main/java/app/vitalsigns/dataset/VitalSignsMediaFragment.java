/*
 * Shows the selected patient's media as a two-column grid and fetches missing thumbnails one at a
 * time. onCreateView builds the patient header and the grid over displayItems. When no media are
 * loaded yet and a query is pending, it asks the module for them. refreshMediaItems rebuilds
 * displayItems from items, remembers the first entry that still lacks a thumbnail, and starts one
 * download for the media whose id matches that entry's label. refreshPicker and onError are
 * overridden to do nothing.
 */
package app.vitalsigns.dataset;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.common.Bed;
import app.content.model.MediaItem;
import app.clicks.MultiTypeHandler;
import app.dataset.details.CallbackHolder;
import app.list2.ProgressItemAdapter;
import app.motion.MotionUtils;
import core.DomainItemContainer;
import resource.ResourceInfo;
import ui.menu.MenuEntry;

import java.util.ArrayList;
import java.util.Locale;

public class VitalSignsMediaFragment extends MediaFragment {

// constants
    public static final int DEFAULT_MODE = 0;

// fields
    public MenuEntry thumbnailToDownload = null;

    /**
     * An anonymization change does not redraw the header here. The header is only filled in
     * onCreateView.
     */
    @Override
    public final void refreshPicker(boolean anonymized) {
        // no-op
    }

    @Override
    public final void onError(String message) {
        // no-op
    }

// Fragment
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("x", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_vs_media, container, false);

        if (selectedPatient != null) {
            datePicker = new com.google.android.material.datepicker.PatientHeader(view);
            // In anonymized mode the header shows the item with that flag. Otherwise it formats
            // the full patient with the activity's patientFormat.
            if (activity.serviceHelper.service.isAnonymized()) {
                datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
            } else {
                datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
            }
        }

        recyclerView = view.findViewById(R.id.mediaList);
        // The adapter wraps displayItems, so refreshMediaItems has to clear and refill that list
        // in place for the grid to follow.
        adapter = new ProgressItemAdapter(displayItems);
        adapter.listener = new MultiTypeHandler(4, this);

        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        ViewUtils.setupRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        if (activity != null) {
            // Media are requested only when none are loaded and the pending query is neither null
            // nor empty.
            if (items.isEmpty()) {
                if (pendingQuery != null && !pendingQuery.isEmpty()) {
                    activity.vsModule.requestMedias(pendingQuery);
                }
            }
        }

        return view;
    }

    @Override
    public final void refreshMediaItems() {
        super.refreshMediaItems();

        Logger2.verbose("x", String.format(Locale.getDefault(), "refreshMediaItems: %d", items == null ? 0 : items.size()));
        // Both the display list and the remembered thumbnail are reset on each refresh, so an
        // entry from an earlier pass is never downloaded.
        displayItems.clear();
        thumbnailToDownload = null;

        // One placeholder drawable is shared by all entries. If it cannot be loaded, a warning is
        // logged for each item and the entries are built with null.
        Drawable sourceDrawable = MotionUtils.getDrawableOrNull(getContext(), R.drawable.ic_image_select_gallery);

        for (MediaItem item : (ArrayList<MediaItem>) items) {
            // Every item gets media type 2 before its entry is built.
            item.mediaType = 2;
            Bed builder = new Bed(getContext());
            builder.second = item;
            if (sourceDrawable == null) {
                Logger2.warn("a", "setDrawable: WARN: drawable is null!");
            }
            builder.third = sourceDrawable;
            MenuEntry menuEntry = builder.build();
            // remember the first entry whose thumbnail is still missing
            if ((!menuEntry.selected || menuEntry.icon == null) && thumbnailToDownload == null) {
                // For example, with entries A (selected, icon set), B (not selected) and C (icon
                // null), B is chosen, and C is left for a later refresh.
                thumbnailToDownload = menuEntry;
            }
            displayItems.add(menuEntry);
        }

        Logger2.verbose("x", "refreshMediaItems: ThumbToDownload=" + thumbnailToDownload);
        if (thumbnailToDownload != null) {
            for (MediaItem item : (ArrayList<MediaItem>) items) {
                // The media id is matched against the entry label, ignoring case. Only the first
                // match is downloaded, and the return ends the refresh. If no item matches,
                // nothing is downloaded.
                if (item.mediaId.equalsIgnoreCase(thumbnailToDownload.label)) {
                    downloadThumbnailFile(item.mediaId, thumbnailToDownload);

                    return;
                }
            }
        }
    }

    /**
     * The media id goes in name, "jpg" in version and the entry's path, where the refresh looks for
     * it, in size. Without a bound service the request is dropped and only a warning is logged.
     */
    private void downloadThumbnailFile(String amID, MenuEntry mediaItem) {
        Logger2.verbose("x", "downloadThumbnailFile: AmID=" + amID + ", mediaItem=" + mediaItem);
        ResourceInfo resource = new ResourceInfo(0);
        resource.name = amID;
        resource.version = "jpg";
        resource.size = mediaItem.getPath();
        resource.md5 = "VITALSIGNS";
        Logger2.verbose("x", "downloadThumbnailFile: resource=" + resource);
        if (activity != null && activity.serviceHelper != null && activity.serviceHelper.service != null) {
            activity.serviceHelper.service.alarmFilterHolder.downloadFileResource(resource, new CallbackHolder(5, this));
        } else {
            Logger2.warn("x", "downloadThumbnailFile: WARN: missing context reference!!");
        }
    }
}
