/*
 * Shows the selected patient's media as a three-column grid. onCreateView builds the patient
 * header, binds a ProgressItemAdapter over displayItems, requests the media list when none is
 * loaded, and creates a Bed poller whose player is stopped on pause. refreshMediaItems turns each
 * MediaItem into a MenuEntry and marks the entries whose file already exists locally.
 * sendAacRequest asks the service to download the file for one entry.
 */
package app.vitalsigns.dataset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.PatientHeader;
import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.clicks.DispatchingCallback;
import app.clicks.MultiTypeHandler;
import app.common.Bed;
import app.collections.ViewUtils;
import app.content.model.MediaItem;
import app.dataset.details.CallbackHolder;
import app.list2.ProgressItemAdapter;
import app.ui.util2.FileUtils;
import ui.menu.MenuEntry;
import core.DomainItemContainer;
import resource.ResourceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class VitalSignsGridFragment extends MediaFragment {
    public static final int DEFAULT_STATE = 0;
    /**
     * Media root directory, taken from FileUtils.getAppDirectory with the app name in onCreateView
     * and copied into each entry's rootPath.
     */
    public String label;
    /**
     * Created in onCreateView. onPause calls stopPlayer on it, so a pause before the view exists
     * would throw NullPointerException.
     */
    public Bed poller;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        int resId = R.string.app_name;
        label = FileUtils.getAppDirectory(context, getString(resId));
        Logger2.debug("c", "onCreateView");
        View convertView = inflater.inflate(R.layout.fragment_vitalsigns_media, container, false);
        // The header is built only when a patient is already selected; otherwise datePicker keeps
        // its previous value.
        if (selectedPatient != null) {
            datePicker = new PatientHeader(convertView);
            if (activity.anonymized) {
                datePicker.showItem(selectedPatient.item, activity.anonymized);
            } else {
                datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
            }
        }
        recyclerView = (RecyclerView) convertView.findViewById(R.id.vs_recycler_view);
        adapter = new ProgressItemAdapter(this.displayItems);
        adapter.listener = new MultiTypeHandler(1, this);
        adapter.useAltLayout = true;
        // The second argument is the column count, so three entries fit in a row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        // Request the media list only when nothing has been loaded yet
        if (activity != null && this.items.isEmpty() && pendingQuery != null && !pendingQuery.isEmpty()) {
            activity.vsModule.requestMedias(pendingQuery);
        }
        poller = new Bed(new DispatchingCallback(1, this));
        return convertView;
    }

    @Override
    public final void onPause() {
        // Stops the poller's player before the base pause runs.
        poller.stopPlayer();
        super.onPause();
    }

    @Override
    public final void refreshMediaItems() {
        super.refreshMediaItems();
        // displayItems is cleared first, so repeated calls rebuild the list instead of appending
        // duplicates.
        this.displayItems.clear();
        Iterator<MediaItem> it = ((ArrayList<MediaItem>) this.items).iterator();
        while (it.hasNext()) {
            MediaItem mediaItem = it.next();
            MenuEntry entry = new MenuEntry();
            // The split is on a literal dot, so "scan.2.aac" gives fileCore[0] = "scan", and
            // mediaId keeps only the part before the first dot. A name without a dot is kept
            // whole, and a null filename throws.
            String[] fileCore = mediaItem.filename.split("\\.");
            entry.label = mediaItem.mediaId;
            entry.mediaId = fileCore[0];
            entry.filename = mediaItem.filename;
            entry.mediaType = 3;
            entry.rootPath = this.label;
            entry.timeText = mediaItem.getDurationText();
            getContext();

            // Entries whose file is not stored locally get a placeholder icon
            if (FileUtils.fileExists(entry.getPath())) {
                // selected marks entries whose file is already on disk; the others show the
                // prog_media icon.
                entry.selected = true;
            } else {
                entry.loadIconResource(this.activity, R.drawable.prog_media);
                entry.selected = false;
            }
            this.displayItems.add(entry);
        }
    }

    /**
     * The entry's local path is sent in info.size and the fixed tag in info.md5. The resource manager
     * receives them as they are, and the reply comes through CallbackHolder bound to this
     * fragment.
     */
    public final void sendAacRequest(String id, MenuEntry entry) {
        ResourceInfo info = new ResourceInfo(0);
        info.name = id;
        info.version = "aac";
        info.size = entry.getPath();
        info.md5 = "VITALSIGNS";
        CallbackHolder callbackHolder = new CallbackHolder(2, this);
        // Needs an attached activity with a bound service; a null at any step of this chain throws
        // NullPointerException.
        activity.serviceHelper.service.alarmFilterHolder.downloadFileResource(info, callbackHolder);
    }

}
