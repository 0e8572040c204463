/*
 * Keeps one patient's media list on the vital-signs screen and reacts to dataset events. A
 * successful datasets-ready result is copied into items, and a DispatchRunnable(4, this) is posted
 * to the UI thread. refreshMediaItems is an overridable hook that only logs here. The activity
 * title is replaced by a media title on attach and restored on stop. A deletion or edit of the
 * matching patient opens a dialog, and a disconnect leads back out of the screen.
 */
package app.vitalsigns.dataset;

import android.app.Activity;
import android.view.Menu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.content.model.MediaBase;
import app.content.model.MediaItem;
import app.list2.ProgressItemAdapter;
import app.ui.util.DispatchRunnable;
import ui.menu.MenuEntry;
import app.vitals.row.CallbackHandler;
import app.error.ServerError;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaFragment extends DomainRefreshFragment2 {

    /**
     * MediaItem results from the last successful fetch, replaced as a whole on each success.
     */
    public final ArrayList items = new ArrayList<MediaItem>();
    /**
     * Entries bound to the grid adapter; VitalSignsGridFragment.refreshMediaItems rebuilds them
     * from items.
     */
    public final ArrayList displayItems = new ArrayList<MenuEntry>();
    public CharSequence originalTitle;
    /**
     * Compared case-insensitively with the id in delete and edit events. When it is empty, those
     * dialogs never open.
     */
    public String patientId = "";
    /**
     * Query passed to requestMedias when the grid view is created with no items loaded. Null or
     * empty skips the request.
     */
    public String pendingQuery = "";
    public RecyclerView recyclerView = null;
    public ProgressItemAdapter adapter = null;
    public GridLayoutManager layoutManager = null;
    public String subtitle;

    public void refreshMediaItems() {
        Logger2.verbose("f", "refreshMediaItems");
    }

    @Override
    public final void onVSGetDatasetsReady(ArrayList list, ServerError error) {
        super.onVSGetDatasetsReady(list, error);
        Logger2.verbose("f", String.format("onVSGetMedias: error=%s, items=%s", error, list));
        // On error, items keeps its previous contents and no UI refresh is posted.
        if (error == null) {
            this.items.clear();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                // Each element is cast to MediaItem, so any other type throws ClassCastException
                // partway through and leaves items partly filled.
                MediaBase media = (MediaItem) it.next();
                media.mediaType = media.mediaType;
                this.items.add(media);
            }
            // getActivity is null once the fragment is detached, and the refresh is then dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new DispatchRunnable(4, this));
            }
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The super call has already set this.activity. The title is saved before it is replaced
        // so that onStop can put it back.
        this.originalTitle = this.activity.getTitle();
        this.activity.setTitle(String.format(getString(R.string.vs_title_media), this.subtitle));
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Hides the audio, photo and movie actions before the base class prepares the rest of the
        // menu.
        menu.findItem(R.id.action_audio).setVisible(false);
        menu.findItem(R.id.action_photo).setVisible(false);
        menu.findItem(R.id.action_movie).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.activity.setTitle(this.originalTitle);
    }

    @Override
    public final void handleDisconnect() {
        super.handleDisconnect();
        Logger2.verbose("f", "onVSDisconnect");
        if (this.activity != null) {
            // The base class has already shown the disconnect dialog; this also leaves the media
            // screen by simulating a back press.
            this.activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public final void onVSActualDatasetDeleted(String str, String str2, String datasetId, ServerError error) {
        super.onVSActualDatasetDeleted(str, str2, datasetId, error);
        // The third argument is matched against patientId, so only the deletion of the patient
        // shown here opens the discharged dialog.
        if (error == null && this.patientId != null && !this.patientId.isEmpty() && this.patientId.equalsIgnoreCase(datasetId) && this.activity != null) {
            BaseActivity baseActivity = this.activity;
            baseActivity.connectionHelper.showOkDialog(getString(R.string.dataset_domain_item_discharged), new CallbackHandler(3, this));
        }
    }

    @Override
    public final void onVSActualDatasetEdited(String str, String str2, String patientId, ServerError error) {
        super.onVSActualDatasetEdited(str, str2, patientId, error);
        // Same match as for deletion, but it shows the edited message.
        if (error == null && this.patientId != null && !this.patientId.isEmpty() && this.patientId.equalsIgnoreCase(patientId) && this.activity != null) {
            BaseActivity baseActivity = this.activity;
            baseActivity.connectionHelper.showOkDialog(getString(R.string.dataset_domain_item_edited), new CallbackHandler(3, this));
        }
    }
}
