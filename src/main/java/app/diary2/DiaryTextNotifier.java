/*
 * Runnable that delivers a cancel or discard result, made of a key, a string value and a
 * CodedError, to every fragment of the given activity that implements DiaryNoteCallback. Type 0
 * calls onNoteCancelled, and any other value calls onNoteDiscarded.
 */
package app.diary2;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.dorsaza.commonlib.exception.CodedError;

import java.util.List;

public final class DiaryTextNotifier implements Runnable {
    /**
     * Only 0 is distinguished; every other value, including negatives, selects the discard
     * callback.
     */
    public final int type;
    public final DRActivity activity;
    public final String key;
    public final String value;
    public final CodedError error;

    public DiaryTextNotifier(DRActivity activity, String key, String value, CodedError error, int type) {
        this.type = type;
        this.activity = activity;
        this.key = key;
        this.value = value;
        this.error = error;
    }

    @Override
    public final void run() {
        CodedError error = this.error;
        String value = this.value;
        String key = this.key;
        BaseActivity baseActivity = this.activity;

        switch(this.type) {
            case 0: {
                int flag = DRActivity.DEFAULT_FLAGS;
                // The fragment list is fetched when run executes. Null entries and fragments
                // lacking DiaryNoteCallback are skipped, and the stored key, value and error are
                // passed through unchanged.
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteCancelled(key, value, error);
                    }
                }

                return;
            }
            default: {
                int flag = DRActivity.DEFAULT_FLAGS;
                for(Fragment fragment : (List<Fragment>) baseActivity.getFragments2()) {
                    if(fragment != null && fragment instanceof DiaryNoteCallback) {
                        ((DiaryNoteCallback)fragment).onNoteDiscarded(key, value, error);
                    }
                }

                return;
            }
        }
    }
}
