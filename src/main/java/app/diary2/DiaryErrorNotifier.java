/*
 * Runnable that reports a failed media operation to the diary module's current activity, wrapping
 * the stored exception's message in a new UMSError. The type set at construction picks the
 * callback: 0 reports a download, any other value a deletion. Nothing happens if the module has no
 * activity when run executes.
 */
package app.diary2;

import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRModule;
import com.dorsaza.commonlib.exception.UMSError;

public final class DiaryErrorNotifier implements Runnable {

    /**
     * Selects the callback in run: 0 means onMediaDownloaded, every other value onMediaDeleted.
     */
    public final int type;
    public final DRModule module;
    public final String key;
    public final String value;
    public final Exception exception;

    public DiaryErrorNotifier(DRModule module, String key, String value, Exception exception, int type) {
        this.type = type;
        this.module = module;
        this.key = key;
        this.value = value;
        this.exception = exception;
    }

    @Override
    public final void run() {
        DRActivity activity;
        switch(this.type) {
            case 0: {
                activity = this.module.activity;
                if (activity != null) {
                    activity.onMediaDownloaded(this.key, this.value, new UMSError(this.exception.getMessage()));
                }

                return;
            }
            default: {
                activity = this.module.activity;
                if(activity != null) {
                    activity.onMediaDeleted(this.key, this.value, new UMSError(this.exception.getMessage()));
                }

                return;
            }
        }
    }
}
