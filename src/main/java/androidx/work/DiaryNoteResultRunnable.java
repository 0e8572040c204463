package androidx.work;

import androidx.fragment.app.Fragment;

import app.diary2.DiaryNoteCallback;
import app.model4.PlaybackSession;
import app.vitals.row.MediaRowView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO;
import com.dorsaza.commonlib.exception.CodedError;

import java.util.List;

/**
 * Hands one diary web-service result that names a second id to every fragment of the activity
 * that listens for diary results; kind tells which result it is (3 snapshot, 4 note history,
 * 5 metadata). Kind 6 marks the media of a vitals media row that a download has ended for, and
 * draws the row's media again.
 */
public final class DiaryNoteResultRunnable implements Runnable {
    public final Object owner;
    public final String key;
    public final String id;
    public final Object value;
    public final Object error;
    public final int kind;

    public DiaryNoteResultRunnable(Object owner, String key, String id, Object value, Object error, int kind) {
        this.owner = owner;
        this.key = key;
        this.id = id;
        this.value = value;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 6 && this.owner instanceof MediaRowView) {
            MediaRowView row = (MediaRowView) this.owner;
            for (PlaybackSession media : row.item.getHistory()) {
                if (this.id != null && this.id.equals(media.getRemoteId())) {
                    media.setInError(this.error != null);
                }
            }
            row.initMediasView();
            return;
        }
        if (!(this.owner instanceof BaseActivity)) {
            return;
        }
        CodedError error = (CodedError) this.error;
        for (Fragment fragment : (List<Fragment>) ((BaseActivity) this.owner).getFragments2()) {
            if (!(fragment instanceof DiaryNoteCallback)) {
                continue;
            }
            DiaryNoteCallback callback = (DiaryNoteCallback) fragment;
            switch (this.kind) {
                case 3:
                    callback.onSnapshotLoaded(this.key, this.id, (DiarySnapshotDTO) this.value, error);
                    break;
                case 4:
                    callback.onNoteHistoryLoaded(this.key, this.id, (DiaryNoteHistoryDTO) this.value, error);
                    break;
                case 5:
                    callback.onMetadataLoaded(this.key, this.id, (DiaryMetadataDTO) this.value, error);
                    break;
                default:
                    break;
            }
        }
    }
}
