/*
 * Runnable that broadcasts a note result (key, note DTO and error) to every fragment of the given
 * activity that implements DiaryNoteCallback. The type picks the callback that all matching
 * fragments receive: 0 added, 1 edited, 2 deleted, and any other value relevance changed.
 * Fragments are fetched through getFragments2 each time run executes, so only fragments present at
 * that moment are notified.
 */
package app.diary2;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO;
import com.dorsaza.commonlib.exception.CodedError;

import java.util.List;

public final class DiaryFragmentNotifier implements Runnable {
    /**
     * Callback selector for run. Values outside 0 to 2 fall through to onNoteRelevanceChanged.
     */
    public final int type;
    public final DRActivity activity;
    public final String key;
    public final DiaryNoteDTO note;
    public final CodedError error;

    public DiaryFragmentNotifier(DRActivity activity, String key, DiaryNoteDTO note, CodedError error, int type) {
        this.type = type;
        this.activity = activity;
        this.key = key;
        this.note = note;
        this.error = error;
    }

    @Override
    public final void run() {
        CodedError error = this.error;
        DiaryNoteDTO note = this.note;
        String key = this.key;
        // DRActivity is used through its BaseActivity supertype to list fragments, and the
        // returned list is cast unchecked to List<Fragment>.
        BaseActivity baseActivity = this.activity;

        switch(this.type) {
            case 0: {
                int flag = DRActivity.DEFAULT_FLAGS;
                // Null entries and fragments without DiaryNoteCallback are skipped, so a list with
                // no implementers produces no calls. The note and error are passed on as stored.
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteAdded(key, note, error);
                    }
                }

                return;
            }
            case 1: {
                int flag = DRActivity.DEFAULT_FLAGS;
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteEdited(key, note, error);
                    }
                }

                return;
            }
            case 2: {
                int flag = DRActivity.DEFAULT_FLAGS;
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteDeleted(key, note, error);
                    }
                }

                return;
            }
            default: {
                int flag = DRActivity.DEFAULT_FLAGS;
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteRelevanceChanged(key, note, error);
                    }
                }

                return;
            }
        }
    }
}
