/*
 * Toggles progress on SCMModule's listener4 as a FenneLiaView: mode 0 shows it and any other mode
 * hides it. With no listener attached, run() does nothing.
 */
package app.tasks;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

public final class ModuleRunner implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).showProgress();
                return;
        }

        if (this.module.listener4 != null)
            ((FenneLiaView) this.module.listener4).hideProgress();
    }

    public final SCMModule module;
    public final int mode;

    public ModuleRunner(SCMModule module, int mode) {
        this.mode = mode;
        this.module = module;
    }

}
