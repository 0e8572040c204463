package androidx.work.impl;

import androidx.fragment.app.Fragment;

import app.diary2.DiaryNoteCallback;
import app.vitals.row.MediaRowView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO;
import com.dorsaza.commonlib.exception.CodedError;

import java.util.List;

/**
 * Hands one diary web-service result to every fragment of the activity that listens for diary
 * results; kind tells which result it is (7 config, 8 category phrases, 9 subject phrases,
 * 10 saved metadata, 11 template). Kind 12 draws again the media of a vitals media row whose
 * media list has loaded.
 */
public final class DiaryResultRunnable implements Runnable {
    public final Object owner;
    public final String key;
    public final Object value;
    public final Object error;
    public final int kind;

    public DiaryResultRunnable(Object owner, String key, Object value, Object error, int kind) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 12 && this.owner instanceof MediaRowView) {
            ((MediaRowView) this.owner).initMediasView();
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
                case 7:
                    callback.onConfigLoaded(this.key, (DiaryConfigDTO) this.value, error);
                    break;
                case 8:
                    callback.onCategoryPhrasesLoaded(this.key, (DiaryCategoryPhraseDTO) this.value, error);
                    break;
                case 9:
                    callback.onSubjectPhrasesLoaded(this.key, (DiarySubjectPhraseDTO) this.value, error);
                    break;
                case 10:
                    callback.onMetadataSaved(this.key, (DiaryMetadataDTO) this.value, error);
                    break;
                case 11:
                    callback.onTemplateLoaded(this.key, (DiaryTemplateDTO) this.value, error);
                    break;
                default:
                    break;
            }
        }
    }
}
