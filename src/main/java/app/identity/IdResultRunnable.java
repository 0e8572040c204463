package app.identity;

import identity.CaptureMethod;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

/**
 * Reports a capture method to the current IDActivity. Type 0 signals a scan start and any other
 * value a scanner start; the call is dropped when no activity exists.
 */
public final class IdResultRunnable implements Runnable {
    public final int type;

    public final CaptureMethod captureMethod;

    public final IDModule module;

    public IdResultRunnable(IDModule iDModule, CaptureMethod captureMethod, int i) {
        this.type = i;
        this.module = iDModule;
        this.captureMethod = captureMethod;
    }

    @Override
    public final void run() {
        IDActivity iDActivity;
        switch (this.type) {
            case 0:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    iDActivity.onScanStarted(this.captureMethod);
                    return;
                }
                return;
            default:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    iDActivity.onScannerStarted(this.captureMethod);
                    return;
                }
                return;
        }
    }
}
