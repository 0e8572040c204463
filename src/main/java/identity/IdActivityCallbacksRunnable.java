package identity;

import app.messages2.ResolveDeviceBarcodeRs;
import app.messages2.ResolveResourceCodeRs;
import app.messages2.ValidateAssociation;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import xml.ParsedMessage;

/**
 * Delivers a server message to the module's current IDActivity on the main thread. Type 0 tells of
 * an edited device driver, 1 of a resolved device barcode, 2 of a resolved resource code and 3 of
 * an association check. Nothing happens when the module has no activity.
 */
public final class IdActivityCallbacksRunnable implements Runnable {
    public final IDModule module;

    public final ParsedMessage message;

    public final int type;

    public IdActivityCallbacksRunnable(IDModule module, ParsedMessage message, int type) {
        this.module = module;
        this.message = message;
        this.type = type;
    }

    @Override
    public final void run() {
        IDActivity activity = this.module.activity;
        if (activity == null) {
            return;
        }
        switch (this.type) {
            case 0:
                activity.onDeviceDriverEdited(IDModule.toResult(this.message));
                return;
            case 1:
                activity.onResolveDeviceBarcode(((ResolveDeviceBarcodeRs) this.message).deviceCode, IDModule.toResult(this.message));
                return;
            case 2:
                activity.onResolveResourceCode(((ResolveResourceCodeRs) this.message).resourceCode, IDModule.toResult(this.message));
                return;
            default:
                activity.onFlagChanged(((ValidateAssociation) this.message).valid, IDModule.toResult(this.message));
        }
    }
}
