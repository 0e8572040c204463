/*
 * Hold to record, release to save. A long press checks the microphone permission, starts recording
 * into the app data directory under a random UUID with an .aac name, and starts the page's
 * countdown timer. Because onLongClick returns false, the release that follows also delivers
 * onClick, which stops the recorder, adds a grid entry and an added MediaItem to the page, and
 * resets the timer and icon. Dragging out of the button while recording saves the same way from
 * onTouch. These callbacks share the recording flag, id and file name.
 */
package app.form;

import android.Manifest;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

import app.archive.Logger2;
import app.content.model.MediaItem;
import app.recording.VoiceRecordTimer;
import app.util.ToastUtils;
import app.ui.util2.FileUtils;
import app.util2.PermissionUtils;
import app.util3.AppUtils;
import app.vitals.row.CallbackHandler;
import ui.menu.MenuEntry;

import java.util.UUID;

public final class VoiceRecordListener
        implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Button rectangle in its parent's coordinates, captured on each ACTION_DOWN and read on
     * ACTION_MOVE.
     */
    public Rect bounds;
    public final MediaPage page;
    /**
     * True from a started recording until it is saved, either by the release click or by dragging
     * out.
     */
    public boolean recording;
    public String folder;
    public String fileName;
    public String recordId;

    public VoiceRecordListener(MediaPage page) {
        this.page = page;
        this.recording = false;
        this.folder=  "";
        this.fileName = "";
        this.recordId = "";
    }

    @Override
    public final void onClick(View view) {
        // A plain tap without a prior long press only shows the hint to long click.
        if (recording) {
            page.recorder.stopRecording();
            MenuEntry entry = new MenuEntry();
            entry.mediaId = recordId;
            entry.filename = fileName;
            entry.rootPath = FileUtils.getAppDirectory(
                    page.getHost().getHostContext(),
                    page.getHost().getHostContext().getString(R.string.app_data_directory));

            // The duration is read from the saved file, so it is taken after stopRecording.
            entry.timeText = AppUtils.formatDuration(
                    AppUtils.getVideoDurationSeconds(page.getHost().getHostContext(), entry.getPath()));

            entry.mediaType = 3;
            page.items.add(entry);

            MediaItem item = new MediaItem(3);
            item.mediaId = recordId;
            item.filename = fileName;
            // Marked added, so the page counts as changed and, in edit mode, refresh lists this
            // file in the Add part of its XML.
            item.added = true;

            page.parameter.addMediaItem(item);
            page.adapter.notifyDataSetChanged();

            page.countDownTimer.cancel();
            // After cancel, onFinish is run by hand; the timer is then dropped, and the next long
            // press makes a new one.
            page.countDownTimer.onFinish();
            page.countDownTimer = null;
            page.recordIcon.setImageResource(R.drawable.record_circle_red);

        } else {
            page.getHost().showErrorMessage(page.getHost().getHostString(R.string.record_alert_long_click));
        }
        // Cleared on both paths, so the next tap starts from the idle state.
        recording = false;
    }

    @Override
    public final boolean onLongClick(View view) {

        // Any playing recording is stopped before the microphone is used.
        page.updateTimer.stopPlayer();

        if (!PermissionUtils.hasPermission(
                page.getHost().getHostContext(), Manifest.permission.RECORD_AUDIO)) {
            VSActivity activity = page.getHost().getVSActivity();
            String message = page.getHost().getHostContext().getString(R.string.enable_microphone);
            ToastUtils.showToast(activity, message);
            Logger2.warn(MediaPage.TAG, "onLongClick: WARN: record audio permission not granted");
            // Without the permission nothing starts and recording stays false, so the release
            // click only shows the hint.
            return false;
        }

        page.recordIcon.setImageResource(R.drawable.record_circle_red_2);
        this.recordId = UUID.randomUUID().toString();
        this.folder = FileUtils.getAppDirectory(
                page.getHost().getHostContext(),
                page.getHost().getHostContext().getString(R.string.app_data_directory));
        // For a UUID u the file is u.aac in the app data directory, and u is also the media id.
        this.fileName = this.recordId +".aac";
        page.recorder.startRecording(this.folder + "/"+
                this.fileName, new CallbackHandler(11, this));
        page.countDownTimer = new VoiceRecordTimer(1, this);
        page.countDownTimer.start();
        this.recording = true;
        // Returning false leaves the long press unconsumed, so releasing the button still delivers
        // onClick.
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Bounds are taken in the parent's coordinates. On ACTION_MOVE the view's left and top
            // are added to the view-relative event position before comparing; e.g. left 100 and x
            // 20 test the point 120.
            this.bounds = new Rect(view.getLeft(),  view.getTop(), view.getRight(),  view.getBottom());
        }else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            // finger moved outside the button while recording: stop and keep the recording
            if(!this.bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int)motionEvent.getY()))
            {
                if(this.recording) {

                    page.recorder.stopRecording();
                    MenuEntry entry = new MenuEntry();
                    entry.mediaId = recordId;
                    entry.filename = fileName;
                    entry.rootPath = FileUtils.getAppDirectory(
                            page.getHost().getHostContext(),
                            page.getHost().getHostContext().getString(R.string.app_data_directory));

                    entry.timeText = AppUtils.formatDuration(
                            AppUtils.getVideoDurationSeconds(page.getHost().getHostContext(), entry.getPath()));

                    entry.mediaType = 3;
                    page.items.add(entry);

                    MediaItem item = new MediaItem(3);
                    item.mediaId = recordId;
                    item.filename = fileName;
                    item.added = true;

                    page.parameter.addMediaItem(item);
                    page.adapter.notifyDataSetChanged();

                    page.countDownTimer.cancel();
                    page.countDownTimer.onFinish();
                    page.countDownTimer = null;
                    page.recordIcon.setImageResource(R.drawable.record_circle_red);
                    // Cleared here, so the release click that follows does not add the same file a
                    // second time.
                    this.recording = false;
                }
            }
        }
        // Returning false lets the button keep handling these events, so its click and long click
        // still fire.
        return false;
    }
}
