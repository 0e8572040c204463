/*
 * Audio recording page. render inflates its layout, attaches one VoiceRecordListener to the record
 * button for click, long click and touch, and shows the recordings in a four-column grid filled by
 * loadItems. That listener uses the recorder, countdown timer and record icon fields while
 * recording. updateTimer is stopped before a new recording starts and on refresh2.
 */
package app.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;

import app.collections.ViewUtils;
import app.common.CallbackHandler;
import app.common.Bed;
import app.content.model.MediaItem;
import app.list2.ImageItemAdapter;
import app.motion.MotionUtils;
import app.recording.VoiceRecordTimer;
import app.fennelia.ui.DispatchListener;
import app.ui.util2.FileUtils;
import app.vitals.row.CallbackDispatcher;
import app.vitalsigns.dataset.VSDatasetFragment;
import ui.menu.MenuEntry;

public final class MediaPage extends MediaListPage {

    /**
     * Takes its name from MediaListPage, so log lines from this page carry the base class name.
     */
    public static final String TAG = MediaListPage.class.getSimpleName();
    public TextView title2;
    public ImageView recordIcon;
    public View recordButton;
    public CallbackHandler recorder;
    public Bed updateTimer;
    public VoiceRecordTimer countDownTimer;
    public MediaPlayer player;
    public String mediaFile;
    public View playButton;

    public MediaPage(int id){
        super(id);

    }

    @Override
    public final void render(VSDatasetFragment parent, View item) {

        LinearLayout container = item.findViewById(R.id.vitalsDatasetLayout);
        View view = parent.getActivity().getLayoutInflater().inflate(R.layout.layout_media_page, container, false);

        this.title2 = view.findViewById(R.id.media_title2);
        this.recordIcon = view.findViewById(R.id.record_button_picture);

        VoiceRecordListener listener = new VoiceRecordListener(this);

        this.recordButton = view.findViewById(R.id.record_button);

        this.recordButton.setOnClickListener(listener);
        this.recordButton.setOnLongClickListener(listener);
        this.recordButton.setOnTouchListener(listener);

        this.list =  view.findViewById(R.id.media_menu_list);
        Context context = parent.getContext();

        // items is created before loadItems, which clears and fills it, and before the adapter,
        // which is built over the same list.
        this.items = new ArrayList<>();
        loadItems(context);
        this.adapter = new ImageItemAdapter(items);
        this.adapter.useAltLayout = false;

        // Taps on grid entries come back to this page through DispatchListener mode 11.
        this.adapter.listener = new DispatchListener(11, this);

        // Four columns; auto measure and a non-fixed size let the list grow with the number of
        // recordings.
        this.layoutManager = new GridLayoutManager(parent.getContext(), 4);
        this.layoutManager.setAutoMeasureEnabled(true);
        this.list.setLayoutManager(this.layoutManager);
        ViewUtils.setupRecyclerView(this.list);
        this.list.setHasFixedSize(false);
        this. list.setAdapter(adapter);

        container.addView(view);
        this.adapter.notifyDataSetChanged();
        // Created last, so refresh2 and the record listener's long press both need render to have
        // run first.
        this.updateTimer = new Bed(new CallbackDispatcher(11, this));

    }

    @Override
    public final void refresh2(){
        this.updateTimer.stopPlayer();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void loadItems(Context context) {
        // The base pass still runs first, including its image checks and the refetch request for
        // the first missing file, before the list is rebuilt below for audio.
        super.loadItems(context);
        this.items.clear();
        Drawable missingPicture = MotionUtils.getDrawableOrNull(context, R.drawable.play);

        if (!this.parameter.hasMediaItems()) {
            return;
        }

        for (MediaItem property : (ArrayList<MediaItem>) this.parameter.mediaItems) {

            if (this.editMode && property.deleted) {
                continue;
            }
            MenuEntry entry = new MenuEntry();

            if(!property.durationCode.equalsIgnoreCase("-1")){
                property.mediaId = property.filename.split("\\.")[0];
                entry.mediaId = property.mediaId;
            }else{
                entry.mediaId = property.mediaId;
            }

            entry.filename = property.filename;
            entry.icon = missingPicture;
            entry.mediaType = 3;
            // Recordings are looked up in the app data directory, the same folder
            // VoiceRecordListener writes to.
            entry.rootPath = FileUtils.getAppDirectory(
                    this.getHost().getHostContext(),
                    this.getHost().getHostContext().getString(R.string.app_data_directory));

            entry.timeText = property.getDurationText();

            this.getHost().getHostContext();
            // A missing recording stays in the list with a fallback icon instead of being deleted.
            if (!FileUtils.fileExists(entry.getPath())) {
                entry.loadIconResource(context, R.drawable.impression_image_icon);
            }
            this.items.add(entry);

        }

    }


}
