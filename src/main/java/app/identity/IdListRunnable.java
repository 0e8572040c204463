/*
 * Hands a device list received by the identity module to the ID activity, along with the error
 * derived from the reply it came in. The list is passed on unchanged. The activity is read from
 * the module when the runnable runs, so a screen that has gone by then drops the call.
 */
package app.identity;

import app.error.ServerError;
import xml.ParsedMessage;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

import java.util.ArrayList;

/**
 * Passes a list together with the message result to the current IDActivity. Type 0 gives the assigned
 * devices, 1 the assigned devices by domain, and any other value the unassigned devices.
 */
public final class IdListRunnable implements Runnable {
    public final int type;

    public final ArrayList list;

    public final IDModule module;

    /**
     * Kept only to compute the ServerError through IDModule.toResult at run time.
     */
    public final ParsedMessage message;

    public IdListRunnable(IDModule iDModule, ArrayList arrayList, ParsedMessage parsedMessage, int i) {
        this.type = i;
        this.module = iDModule;
        this.list = arrayList;
        this.message = parsedMessage;
    }

    @Override
    public final void run() {
        IDActivity iDActivity;
        ArrayList items;
        ParsedMessage parsedMessage;
        ServerError result;
        // Every branch repeats the same steps and differs only in the callback it calls.
        switch (this.type) {
            case 0:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    items = this.list;
                    parsedMessage = this.message;
                    result = IDModule.toResult(parsedMessage);
                    iDActivity.onAssignedDevicesReceived(items, result);
                    return;
                }
                return;
            case 1:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    items = this.list;
                    parsedMessage = this.message;
                    result = IDModule.toResult(parsedMessage);
                    iDActivity.onAssignedDevicesByDomainReceived(items, result);
                    return;
                }
                return;
            default:
                iDActivity = this.module.activity;
                if (iDActivity != null) {
                    items = this.list;
                    parsedMessage = this.message;
                    result = IDModule.toResult(parsedMessage);
                    iDActivity.onUnassignedDevicesReceived(items, result);
                    return;
                }
                return;
        }
    }
}
