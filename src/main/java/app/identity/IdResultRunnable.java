package app.identity;

import identity.CaptureMethod;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

/**
 * Reports a capture method to the current IDActivity. Type 0 is the device code type and any
 * other value the patient code type; the call is dropped when no activity exists.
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
                    iDActivity.onDeviceCodeTypeChange(this.captureMethod);
                    return;
                }
                return;
            default:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    iDActivity.onPatientCodeTypeChange(this.captureMethod);
                    return;
                }
                return;
        }
    }
}
