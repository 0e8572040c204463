package tasks;

import app.ui.dispatch.BedCounter;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import xml.ParsedMessage;

/**
 * Hands the devices that one patient holds, with the message result, to the module's current
 * IDActivity on the main thread. Nothing happens when the module has no activity.
 */
public final class CommandRunnable implements Runnable {
    public final IDModule module;

    public final BedCounter assignment;

    public final int type;

    public final ParsedMessage message;

    public CommandRunnable(IDModule module, BedCounter assignment, int type, ParsedMessage message) {
        this.module = module;
        this.assignment = assignment;
        this.type = type;
        this.message = message;
    }

    @Override
    public final void run() {
        IDActivity activity = this.module.activity;
        if (activity != null) {
            activity.onAssignedDevicesByIDReceived(this.assignment, IDModule.toResult(this.message));
        }
    }
}
