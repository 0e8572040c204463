/*
 * Shows one text on SCMModule's listener4 as a FenneLiaView: mode 0 as an info dialog and any
 * other mode as a toast. The text is passed as given, null included, and no call is made without a
 * listener.
 */
package app.tasks;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

public final class ModuleStringRunner implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.module.listener4 != null)
                    ((FenneLiaView) this.module.listener4).showInfoDialog(this.text);

                return;
        }

        if (this.module.listener4 != null)
            ((FenneLiaView) this.module.listener4).showToast(this.text);
    }

    public final SCMModule module;
    public final String text;
    public final int mode;

    public ModuleStringRunner(SCMModule module, String text, int mode) {
        this.mode = mode;
        this.module = module;
        this.text = text;
    }

}
