/*
 * Runnable that forwards an already-built CodedError, with its key and value, to the diary
 * module's current activity as a media result. The activity is read from the module when run
 * executes, not at construction, so a null activity at that moment turns the call into a no-op.
 */
package app.diary2;

import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRModule;
import com.dorsaza.commonlib.exception.CodedError;

public final class DiaryExceptionNotifier implements Runnable {

    /**
     * Types 1 and 2 both route to onMediaDeleted, while 0 and any other value route to
     * onMediaDownloaded.
     */
    public final int type;
    public final DRModule module;
    public final String key;
    public final String value;
    public final CodedError error;

    public DiaryExceptionNotifier(DRModule module, String key, String value, CodedError error, int type) {
        this.type = type;
        this.module = module;
        this.key = key;
        this.value = value;
        this.error = error;
    }

    @Override
    public final void run() {
        DRActivity activity;
        switch(this.type) {
            case 0: {
                // Reading module.activity here rather than caching it means the callback reaches
                // whatever activity is attached when the task runs.
                activity = this.module.activity;
                if (activity != null) {
                    activity.onMediaDownloaded(this.key, this.value, this.error);
                }

                return;
            }
            case 1: {
                activity = this.module.activity;
                if (activity != null) {
                    activity.onMediaDeleted(this.key, this.value, this.error);
                }

                return;
            }
            case 2: {
                activity = this.module.activity;
                if (activity != null) {
                    activity.onMediaDeleted(this.key, this.value, this.error);
                }

                return;
            }
            default: {
                activity = this.module.activity;
                if(activity != null) {
                    activity.onMediaDownloaded(this.key, this.value, this.error);
                }

                return;
            }
        }
    }
}
