/*
 * Delivers a ServerError result to SCMModule's listener4 as a FenneLiaView. Mode 0 reports a
 * finished save, mode 1 a device-status update and any other mode a server error. Nothing happens
 * when listener4 is null, so results that arrive with no view attached are dropped.
 */
package app.tasks;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

public final class ListenerRunner implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).onSaveComplete(this.listener);

                return;
            case 1:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).updateDeviceStatus(this.listener);

                return;
        }

        if (this.module.listener4 != null)
            ((FenneLiaView) this.module.listener4).showServerError(this.listener);
    }

    public final SCMModule module;
    public final ServerError listener;
    public final int mode;

    public ListenerRunner(SCMModule module, ServerError listener, int mode) {
        this.mode = mode;
        this.module = module;
        this.listener = listener;
    }

}
