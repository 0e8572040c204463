/*
 * Applies one boolean to SCMModule's listener4 as a FenneLiaView. Mode 0 sets refreshing, mode 1
 * sets saving and any other mode enables or disables the buttons. A null listener4 makes run() a
 * no-op, and the flag is not kept for a view attached later.
 */
package app.tasks;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

public final class ModuleBooleanRunner implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).setRefreshing(this.flag);
                return;
            case 1:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).setSaving(this.flag);
                return;
        }

        if (this.module.listener4 != null)
            ((FenneLiaView) this.module.listener4).setButtonsEnabled(this.flag);
    }

    public final SCMModule module;
    public final boolean flag;
    public final int mode;

    public ModuleBooleanRunner(SCMModule module, boolean flag, int mode) {
        this.mode = mode;
        this.module = module;
        this.flag = flag;
    }

}
