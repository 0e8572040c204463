/*
 * Passes one int to SCMModule's listener4 as a FenneLiaView. Mode 0 treats it as the selected
 * index and any other mode as a count to show. run() does nothing when listener4 is null.
 */
package app.tasks;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

public final class ModuleIntRunner implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).setSelectedIndex(this.value);
                return;
        }

        if (this.module.listener4 != null)
            ((FenneLiaView) this.module.listener4).showCount(this.value);
    }

    public final SCMModule module;
    public final int value;
    public final int mode;

    public ModuleIntRunner(SCMModule module, int value, int mode) {
        this.mode = mode;
        this.module = module;
        this.value = value;
    }

}
